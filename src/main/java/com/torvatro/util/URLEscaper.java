/*
 * Percent-encodes a string's UTF-8 bytes, leaving only the unreserved characters as they are.
 */
package com.torvatro.util;

import java.io.UnsupportedEncodingException;

public class URLEscaper
{
	/**
	 * Percent-encodes the UTF-8 bytes of every character except A-Z a-z 0-9 - _ . ~;
	 * URLUnescaper.unescape undoes it.
	 */
	public static String escape(String s)
	{
		byte[] bytes;
		try
		{
			bytes = s.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException uee)
		{
			return s;
		}
		StringBuffer sb = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking gives 0–255, so every non-ASCII byte fails the unreserved test and is
			// escaped: "é" (bytes C3 A9) becomes "%C3%A9", and a space becomes "%20".
			char c = (char)(bytes[i] & 0xff);
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
				|| c == '-' || c == '_' || c == '.' || c == '~')
			{
				sb.append(c);
			}
			else
			{
				sb.append('%');
				// forDigit yields lowercase hex letters, so each nibble is uppercased.
				sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
				sb.append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
			}
		}
		return sb.toString();
	}
}
