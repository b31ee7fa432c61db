/*
 * Signals content that does not fit the expected recording layout, as an IOException.
 */
package com.torvatro.util;

import java.io.IOException;

public class TiVoFileFormatException extends IOException 
{
    public TiVoFileFormatException(String s)
    { super(s); }
}
