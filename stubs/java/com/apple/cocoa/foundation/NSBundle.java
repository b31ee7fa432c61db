/*
 * Stand-in for Cocoa-Java's NSBundle.  The main bundle's resource folder is the system
 * property NSBundle.resourcePath, by default stubs/Resources of this checkout.
 */
package com.apple.cocoa.foundation;

import java.io.File;

public class NSBundle
{
    private static NSBundle mainBundle = new NSBundle();

    public static NSBundle mainBundle()
    {
        return mainBundle;
    }

    public String resourcePath()
    {
        // Cocoa gives the bundle's own Resources folder; this reads a system property, or else
        // stubs/Resources.
        return System.getProperty("NSBundle.resourcePath", new File("stubs/Resources").getAbsolutePath());
    }
}
