/*
 * Stand-in for Cocoa-Java's NSUserDefaults, kept in memory.  A system property of the
 * key's name wins, like Cocoa's argument domain, then values set, then registered ones.
 */
package com.apple.cocoa.foundation;

import java.util.Hashtable;

public class NSUserDefaults
{
    private static NSUserDefaults standard = new NSUserDefaults();

    private Hashtable values = new Hashtable();
    private Hashtable registered = new Hashtable();

    public static NSUserDefaults standardUserDefaults()
    {
        return standard;
    }

    public synchronized Object objectForKey(String key)
    {
        Object o = System.getProperty(key);
        if (o == null)
            o = values.get(key);
        if (o == null)
            o = registered.get(key);
        return o;
    }

    public String stringForKey(String key)
    {
        Object o = objectForKey(key);
        return (o instanceof String) ? (String)o : null;
    }

    public NSArray arrayForKey(String key)
    {
        Object o = objectForKey(key);
        return (o instanceof NSArray) ? (NSArray)o : null;
    }

    /**
     * YES, true or a number other than 0, as Cocoa reads a string.
     */
    public boolean booleanForKey(String key)
    {
        Object o = objectForKey(key);
        if (o instanceof Boolean)
            return ((Boolean)o).booleanValue();
        return (o instanceof String) && ((String)o).length() > 0
            && "YyTt123456789".indexOf(((String)o).charAt(0)) >= 0;
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setObjectForKey(Object value, String key)
    {
        if (value == null)
            values.remove(key);
        else
            values.put(key, value);
    }

    public synchronized void registerDefaults(NSDictionary defaults)
    {
        registered.putAll(defaults.table);
    }

    /**
     * Nothing is saved here, unlike Cocoa, whose synchronize writes the values set to disk.
     */
    public boolean synchronize()
    {
        return true;
    }
}
