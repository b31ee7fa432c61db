package com.torvatro.util;

import java.io.File;
import java.util.Hashtable;

/**
 * A daemon thread that lists a folder every few milliseconds and tells its listener when a
 * name, a length or a modification time has changed.
 */
public class FilePoller implements Runnable
{
    private File dir;
    private FileUpdate listener;
    private int millis;
    private boolean running = true;
    private Thread t;

    /**
     * The thread starts here. It is a daemon so it never keeps the JVM alive, and the listener is
     * called on that thread.
     */
    public FilePoller(File dir, FileUpdate listener, int millis)
    {
        this.dir = dir;
        this.listener = listener;
        this.millis = millis;
        t = new Thread(this, "FilePoller " + dir);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Name to "length/modification time" for every file in the folder.
     */
    private Hashtable listing()
    {
        Hashtable h = new Hashtable();
        // listFiles returns null for a missing or unreadable folder, which gives an empty listing,
        // so a vanished folder counts as a change.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
                h.put(files[i].getName(), files[i].length() + "/" + files[i].lastModified());
        }
        return h;
    }

    public void run()
    {
        // The first listing is taken before any sleep, so files already present cause no call.
        Hashtable last = listing();
        while (running)
        {
            try
            {
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
            }
            // Checked again after the sleep, so a stop during the sleep produces no further
            // listing.
            if (!running)
                break;
            Hashtable now = listing();
            if (!now.equals(last))
            {
                last = now;
                Debug.println(3, "FilePoller: " + dir + " changed");
                // An exception thrown by the listener ends this thread.
                listener.fileUpdated(dir);
            }
        }
    }

    public void stop()
    {
        running = false;
        // The interrupt wakes the sleep, so stopping does not wait out millis.
        t.interrupt();
    }
}
