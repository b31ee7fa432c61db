/*
 * Keeps one shared factory that turns the stored list of show directories into FileProvider
 * objects and hands each to the controller. The constructor reads the FileProviders preference, or
 * falls back to a single video directory, and passes each path to addFileInstance. addFileInstance
 * builds the provider, records its path in the preferences, keeps it in the static list and
 * registers it with the controller.
 */
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSUserDefaults;
import com.torvatro.util.Debug;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileProviderFactory implements ProviderFactory {

    private ShowProviderController controller = null;
    private static FileProviderFactory theInstance = null;

    /**
     * Static, so every FileProvider this factory makes is held here and returned as-is by
     * getProviders.
     */
    private static ArrayList providers = new ArrayList();

    /**
     * Lazily creates the single instance. The controller passed on any later call is ignored.
     */
    public static synchronized FileProviderFactory getInstance(ShowProviderController controller) {
        if (theInstance == null) {
            theInstance = new FileProviderFactory(controller);
            return theInstance;
        } else {
            return theInstance;
        }
    }

    // Constructor is private since this is a singleton
    private FileProviderFactory(ShowProviderController controller) {
        this.controller = controller;

        // Read the provider directories from the preferences.

        String videoDirectory = null;
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        NSArray paths = defaults.arrayForKey("FileProviders");
        // With no stored directories, the fallback path is added without validateFileInstance, so
        // it need not exist yet; FileProvider creates it if it is missing.
        if (paths == null || paths.count() == 0) {
            // fall back to the single video directory
            videoDirectory = (String)defaults.objectForKey("VideoDirectory");
            if (videoDirectory == null) {
                String home = System.getProperty("user.home");
                videoDirectory = home + "/Documents/TiVo Recordings";
            }
            // assuming that videoDirectory is OK, we don't have to validate here
            addFileInstance(videoDirectory);
        }
        else {
            for (int i = 0; i < paths.count(); i++) {
                // Entries that are not strings, are not existing directories, or are already
                // served by a provider are skipped.
                if (paths.objectAtIndex(i) instanceof String) {
                    String filename = (String)paths.objectAtIndex(i);
                    if (validateFileInstance(filename)) {
                        addFileInstance(filename);
                    }
                }
            }    
        }
    }

    public List getProviders() {
        return providers;
    }

    public boolean acceptsFileInstances() {
        return true;
    }

    /**
     * Only one FileProvider or subclass can reside over the same directory
     */
    private boolean hasProvider(String pathname) {
        int max = providers.size();
        for (int i = 0; i < max; i++) {
            FileProvider fp = (FileProvider)providers.get(i);
            // Uses exact string equality on absolute paths, so two spellings of one directory,
            // such as /a/b and /a/./b, count as different.
            if (fp.getShowDir().equals(pathname)) {
                return true;
            }
        }
        return false;
    }

    public boolean validateFileInstance(String filename) {
        Debug.println(1, "FileProviderFactory.validateFileInstance: validating file " + filename);
        File file = new File(filename);
        return file.exists() && file.isDirectory() && !hasProvider(file.getAbsolutePath());
    }

    /**
     * Creates a FileProvider for the directory and registers it with the controller.
     */
    public void addFileInstance(String filename) {
        Debug.println(1, "FileProviderFactory.addFileInstance: adding file " + filename);
        FileProvider fp = null;
        try {
            fp = new FileProvider(this, filename);
        }
        catch (Exception e) {
            // A provider that fails to construct leaves the preferences, the list and the
            // controller untouched.
            Debug.println(1, "FileProviderFactory: exception creating new FileProvider.", e);
            return;
        }

        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        NSArray prefs = defaults.arrayForKey("FileProviders");
        NSMutableArray paths = null;
        if (prefs == null) {
            paths = new NSMutableArray();
        }
        else {
            // Works on a mutable copy of the stored array, appends filename, then writes it back
            // and synchronizes before the provider is registered.
            paths = new NSMutableArray(prefs);
        }

        paths.addObject(filename);
        Debug.println(5, "FileProviderFactory.addFileInstance: updating FileProviders to contain " + filename);
        defaults.setObjectForKey(paths, "FileProviders");
        defaults.synchronize();

        providers.add(fp);
        controller.addProvider(fp);
    }
}
