/*
 * Stand-in for Cocoa-Java's NSArray (com.apple.cocoa.foundation), which exists only on
 * Mac OS X; only the members this project calls.
 */
package com.apple.cocoa.foundation;

import java.util.Vector;

public class NSArray
{
    protected Vector objects = new Vector();

    public int count()
    {
        return objects.size();
    }

    public Object objectAtIndex(int i)
    {
        return objects.elementAt(i);
    }
}
