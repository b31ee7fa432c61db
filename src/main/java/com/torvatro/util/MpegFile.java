/*
 * Describes an MPEG recording whose title and description live in a hidden properties file in the
 * same folder. getProperties starts from a title derived from the file name and lets the sidecar
 * override it. writeProperty reads every current property, changes one and rewrites the whole
 * sidecar, so writeTitle and writeDescription add up rather than replace each other. Read and
 * write failures are logged at level 1 and never thrown.
 */
package com.torvatro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * An MPEG recording.  Its title and description are kept in a hidden sidecar beside it,
 * ".<name>.properties"; without one the title is the file name less its extension.
 */
public class MpegFile extends File
{
    public MpegFile(String dir, String name)
    {
        super(dir, name);
    }

    /**
     * For "holiday.mpg" this is ".holiday.mpg.properties" in the same parent folder.
     */
    private File getPropertiesFile()
    {
        return new File(getParent(), "." + getName() + ".properties");
    }

    public Properties getProperties()
    {
        String name = getName();
        int dot = name.lastIndexOf('.');
        Properties properties = new Properties();
        // The cut is at the last dot, and only when dot > 0: "a.b.mpg" gives "a.b", while
        // ".hidden" keeps its whole name.
        properties.setProperty("title", (dot > 0) ? name.substring(0, dot) : name);
        File f = getPropertiesFile();
        if (f.exists())
        {
            try
            {
                FileInputStream in = new FileInputStream(f);
                try
                {
                    // Loaded keys overwrite the default, so a stored title replaces the one
                    // derived from the file name.
                    properties.load(in);
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                // After a read error the caller still gets the default title plus whatever load
                // had set before failing.
                Debug.println(1, "MpegFile.getProperties: can't read " + f, e);
            }
        }
        return properties;
    }

    private void writeProperty(String key, String value)
    {
        // Starts from the current properties so that the keys not being written survive the
        // rewrite.
        Properties properties = getProperties();
        properties.setProperty(key, value);
        File f = getPropertiesFile();
        try
        {
            // The stream truncates the sidecar, and store writes the full set back. A first write
            // on a file with no sidecar therefore also saves the derived title.
            FileOutputStream out = new FileOutputStream(f);
            try
            {
                properties.store(out, null);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            Debug.println(1, "MpegFile.writeProperty: can't write " + f, e);
        }
    }

    public void writeTitle(String title)
    {
        writeProperty("title", title);
    }

    public void writeDescription(String description)
    {
        writeProperty("description", description);
    }
}
