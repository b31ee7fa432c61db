/*
 * Stand-in for Cocoa-Java's NSNotificationCenter.  postNotification calls each matching
 * observer at once, on the posting thread; a null name or object matches any.
 */
package com.apple.cocoa.foundation;

import java.util.Vector;

public class NSNotificationCenter
{
    private static NSNotificationCenter defaultCenter = new NSNotificationCenter();

    /** each entry: observer, selector, name, object */
    private Vector observers = new Vector();

    public static NSNotificationCenter defaultCenter()
    {
        return defaultCenter;
    }

    public void addObserver(Object observer, NSSelector selector, String name, Object object)
    {
        observers.addElement(new Object[] { observer, selector, name, object });
    }

    public void postNotification(NSNotification n)
    {
        Object[] all = observers.toArray();
        for (int i = 0; i < all.length; i++)
        {
            Object[] o = (Object[])all[i];
            if ((o[2] != null && !o[2].equals(n.name())) || (o[3] != null && o[3] != n.object()))
                continue;
            try
            {
                ((NSSelector)o[1]).invoke(o[0], new Object[] { n });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
