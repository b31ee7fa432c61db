/*
 * Stand-in for Cocoa-Java's NSDictionary; only the members this project calls.
 */
package com.apple.cocoa.foundation;

import java.util.Hashtable;

public class NSDictionary
{
    Hashtable table = new Hashtable();

    public NSDictionary(Object[] objects, Object[] keys)
    {
        for (int i = 0; i < keys.length; i++)
            table.put(keys[i], objects[i]);
    }

    public Object objectForKey(Object key)
    {
        return table.get(key);
    }
}
