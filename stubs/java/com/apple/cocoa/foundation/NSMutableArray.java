/*
 * Stand-in for Cocoa-Java's NSMutableArray; only the members this project calls.
 */
package com.apple.cocoa.foundation;

public class NSMutableArray extends NSArray
{
    public NSMutableArray()
    {
    }

    public NSMutableArray(NSArray array)
    {
        objects.addAll(array.objects);
    }

    public void addObject(Object o)
    {
        objects.addElement(o);
    }
}
