/*
 * Stand-in for Cocoa-Java's NSSelector: a method name and its parameter types, invoked
 * by reflection.
 */
package com.apple.cocoa.foundation;

public class NSSelector
{
    private String name;
    private Class[] parameterTypes;

    public NSSelector(String name, Class[] parameterTypes)
    {
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    public Object invoke(Object target, Object[] args) throws Exception
    {
        return target.getClass().getMethod(name, parameterTypes).invoke(target, args);
    }
}
