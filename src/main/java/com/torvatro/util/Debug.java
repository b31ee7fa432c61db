package com.torvatro.util;

/**
 * Logging to standard error.  A message is printed when its level is at most the level
 * in the system property com.torvatro.debug (default 1).
 */
public class Debug
{
    private static boolean isOn(int level)
    {
        // The property is read on every call, so changing it at run time takes effect at once. A
        // missing or non-numeric value means 1. Levels 0 and 1 print by default.
        return level <= Integer.getInteger("com.torvatro.debug", 1).intValue();
    }

    public static void print(int level, String s)
    {
        if (isOn(level))
            System.err.print(s);
    }

    public static void println(int level, String s)
    {
        if (isOn(level))
            System.err.println(s);
    }

    /**
     * Prints the message, then the stack trace of t.
     */
    public static void println(int level, String s, Throwable t)
    {
        if (isOn(level))
        {
            System.err.println(s);
            // A null t prints the message alone.
            if (t != null)
                t.printStackTrace();
        }
    }
}
