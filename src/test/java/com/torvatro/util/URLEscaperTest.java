/*
 * Round-trips mixed text through URLEscaper and URLUnescaper. It also pins down how plus signs, a
 * bare percent sign and invalid escapes are unescaped.
 */
package com.torvatro.util;

import static org.junit.Assert.*;

import org.junit.Test;

/** Escaping and unescaping URL text. */
public class URLEscaperTest {
    @Test
    public void escapeThenUnescapeGivesTheTextBack() {
	String text = "Caf\u00e9 & Cr\u00e8me + 50%/n\u00e4chste Folge?~_.-";
	String escaped = URLEscaper.escape(text);
	// Spaces become %20 rather than +, non-ASCII letters are escaped as their UTF-8 bytes, and
	// ~_.- stay as they are.
	assertEquals("Caf%C3%A9%20%26%20Cr%C3%A8me%20%2B%2050%25%2Fn%C3%A4chste%20Folge%3F~_.-", escaped);
	assertEquals(text, URLUnescaper.unescape(escaped));
	assertEquals(text, URLUnescaper.unescapeWithoutPlusToSpace(escaped));
    }

    @Test
    public void plusBecomesASpaceOnlyThroughUnescape() {
	assertEquals("a b c", URLUnescaper.unescape("a+b%20c"));
	assertEquals("a+b c", URLUnescaper.unescapeWithoutPlusToSpace("a+b%20c"));
	assertEquals("100%", URLUnescaper.unescape("100%"));
    }

    @Test
    public void anInvalidEscapeIsKeptAsItIs() {
	assertEquals("50%zz off", URLUnescaper.unescape("50%zz off"));
	// The valid escapes on each side of the invalid one are still decoded.
	assertEquals("A%zzB", URLUnescaper.unescape("%41%zz%42"));
    }
}
