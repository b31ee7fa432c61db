package com.torvatro.util;

import java.io.UnsupportedEncodingException;

public class URLUnescaper
{

	/**
	 * Unescapes as UTF-8 and turns '+' into a space. If the encoding is unavailable, the input is
	 * returned unchanged.
	 */
	public static String unescape(String s)
	{
		try
		{
			return unescape(s, "UTF-8", true);
		}
		catch (UnsupportedEncodingException uee)
		{
			return s;
		}
	}

	/**
	 * Unescapes without the plus-to-space conversion.
	 */

	public static String unescapeWithoutPlusToSpace(String s)
	{
		try
		{
			return unescape(s,"UTF-8",false);
		}
		catch (UnsupportedEncodingException uee)
		{
			return s;
		}
	}

	public static String unescape(String s, String encoding, boolean doPlusToSpace)
        throws UnsupportedEncodingException
    {
        String str = s;
        if (doPlusToSpace) str = s.replace('+', ' ');

        int index = 0, max = str.length();
        byte bytes[] = null;

        StringBuffer sb = new StringBuffer(max);
        int oldIndex;
        while((oldIndex = str.indexOf('%', index)) >= 0) {
            sb.append(str.substring(index, oldIndex));
            index = oldIndex;
            // skip over the run of consecutive %XX escapes
            while(index + 2 < max && str.charAt(index) == '%')
                index += 3;

            // Sizes the buffer for the whole run and reuses it when it is already large enough.
            // Three characters decode to one byte.
            if(bytes == null || bytes.length < (index - oldIndex) / 3)
                bytes = new byte[(index - oldIndex) / 3];

            int i = 0;
            try {
                while(oldIndex < index) {
                    String hex = str.substring(oldIndex + 1, oldIndex + 3);
                    bytes[i] = (byte)Integer.parseInt(hex, 16);
                    i++;
                    oldIndex += 3;
                }
            }
            catch(NumberFormatException nfe) { index = oldIndex; } // an invalid escape ends the run and is kept
            sb.append(new String(bytes, 0, i, encoding));
            // A '%' left unconsumed is passed through literally. This tests the original s, whose
            // positions match str because the replace keeps the length.
            if(index < max && s.charAt(index) == '%') {
                sb.append('%');
                index++;
            }
        }
        if(index < str.length())
            sb.append(str.substring(index));
        return sb.toString();
    }
}
