/*
 * Stand-in for Cocoa-Java's NSNotification; only the members this project calls.
 */
package com.apple.cocoa.foundation;

public class NSNotification
{
    private String name;
    private Object object;
    private NSDictionary userInfo;

    public NSNotification(String name, Object object)
    {
        this(name, object, null);
    }

    public NSNotification(String name, Object object, NSDictionary userInfo)
    {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public String name()
    {
        return name;
    }

    public Object object()
    {
        return object;
    }

    public NSDictionary userInfo()
    {
        return userInfo;
    }
}
