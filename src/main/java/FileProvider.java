import com.apple.cocoa.foundation.NSUserDefaults;
import com.torvatro.util.Debug;
import com.torvatro.util.FilePoller;
import com.torvatro.util.FileUpdate;
import com.torvatro.util.MpegFile;
import com.torvatro.util.TiVoFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** 
* A FileProvider stores Shows in a directory.
* The Show is either stored as a .TiVo or .mpg file.
*/
public class FileProvider extends ShowProvider implements FileUpdate {
    /**
     * refreshShows replaces this list wholesale; only deleteShow edits it in place. It stays null
     * until a refresh completes.
     */
    private Vector shows;
    private File showDir;
    private File portableDeviceDir;
    private String name;
    private String source;
    private FilePoller filepoller;

    /** 
    * Creates a new FileProvider object.
    * @param dir Where to store the files.
    * @exception Exception
    */
    public FileProvider(ProviderFactory spf, String dir) throws Exception {
    super(spf);
    setupShowsDirectory(dir);
	// FilePoller watches showDir and calls fileUpdated when it changes.
	filepoller = new FilePoller(showDir, this, 2000);
	// The initial load does not notify listeners; later changes go through fileUpdated.
	refreshShows();
    }

    /**
     *  Called from FilePoller to signify that something in the directory has changed
     */
    public void fileUpdated(File file) {
	refreshShows();
	notifyThatShowsChanged();
    }

    /**
     * Create the shows directory if it doesn't exist yet
     */
    private void setupShowsDirectory(String dir) {
	showDir = new File(dir);
	if (!showDir.exists()) {
	    boolean success = showDir.mkdirs();
	    if (!success) {
		// A failure is only logged. refreshShows then returns early because showDir is not a
		// directory.
		Debug.println(2, "FileProvider.FileProvider: unable to create directory: " + showDir);
	    }
	}
    }

    public boolean isQuickTimeTranscodingEnabled()
    {
        // Get the PortableDeviceEnabler default
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        boolean shouldTranscode = defaults.booleanForKey("PortableDeviceEnabled");
        String portableDeviceEnabler = defaults.stringForKey("PortableDeviceEnabler");

        // Both preferences must agree: the device is enabled and the enabler is named "QuickTime".
        return shouldTranscode && "QuickTime".equals(portableDeviceEnabler);
    }

    public void setPortableDeviceDirectory(String dir) {
	portableDeviceDir = new File(dir);
	if (!portableDeviceDir.exists()) {
            // The directory is created only when QuickTime transcoding is on. Otherwise the
            // missing path is kept as is.
            if (isQuickTimeTranscodingEnabled()) {
                boolean success = portableDeviceDir.mkdirs();
                if (!success) {
                    Debug.println(2, "FileProvider.FileProvider: unable to create directory: " + portableDeviceDir);
                }
            }
	}
    }
    
    public String getPortableDeviceDirectory() {
	// Precondition: setPortableDeviceDirectory has run; until then portableDeviceDir is null.
	return portableDeviceDir.getAbsolutePath();
    }

    /**
     * Class used to select only .TiVo, .mp4, .mpg and .mpeg files
     */
    private class ShowFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // Matching is case-sensitive, so ".MPG" or ".tivo" files are not listed.
            return name.endsWith(".TiVo") || name.endsWith(".mp4") || name.endsWith(".mpg") || name.endsWith(".mpeg");
        }
    }

    /**
     * Returns the Directory in which this provider stores its shows.
     * @return Directory name in which this provider stores its shows.
     */
    public String getShowDir() {
        return showDir.getAbsolutePath();
    }

    /**
     * Rebuilds the list of Shows and notifies that they changed.
     */
    public void makChanged() {
	refreshShows();
	notifyThatShowsChanged();
    }

    /**
     * Re-reads the video directory preference and watches the new directory.
     */
    public void videoDirectoryChanged() {
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        String videoDirectory = (String)defaults.objectForKey("VideoDirectory");
        if (videoDirectory == null) {
            String home = System.getProperty("user.home");
            videoDirectory = home + "/Documents/TiVo Recordings";
        }
	setupShowsDirectory(videoDirectory);
	// The old poller is stopped before it is replaced, so only the new directory is watched.
	filepoller.stop();
	filepoller = new FilePoller(showDir, this, 2000); // Create a new listener on the new directory
	refreshShows();
	notifyThatShowsChanged();
    }

    /**
     * Rebuilds the list of Shows from the files in the directory.
     */
    public synchronized void refreshShows() {
        Vector newShows = new Vector();
        // An unusable directory or a missing MAK leaves the previous list untouched.
        if (!showDir.isDirectory()) {
            return;
        }
        
        // The MAK is passed to TiVoFile to read .TiVo files.
        String mak = System.getProperty("com.torvatro.mak");

        // First make sure we can decode .TiVo files
        if (mak == null || mak.equals("")) {
            System.err.println( "MAK not set in FileProvider" );
            return;
        }    

        // Get the name of the file provider
        NSUserDefaults defaults = NSUserDefaults.standardUserDefaults();
        String videoLibraryName = (String)defaults.objectForKey("VideoLibraryName");
        // Name and source are re-read from preferences on every refresh. A null name falls back to
        // the default in setName, but source stays null.
        setName(videoLibraryName);
        source = videoLibraryName;

	// Get the portable device directory also
	String portableDeviceDirectory = defaults.stringForKey("PortableDeviceDirectory");
	if (portableDeviceDirectory != null)
	    setPortableDeviceDirectory(portableDeviceDirectory);

	// Iterate over the files in the show directory, adding everything
	// that matches the filter to the shows collection
        String[] files = showDir.list(new ShowFilter());
        for (int i = 0; i < files.length; i++) {
            Show show;
            
	    // Attempt to parse this as a TiVo file, and if that fails
	    // treat it as an MPEG file.
	    try {
		// Any exception from the TiVo path falls back to treating the file as MPEG with
		// placeholder metadata.
		TiVoFile tivoFile = new TiVoFile(showDir.getAbsolutePath(), files[i], mak);
		show = new Show(tivoFile.getMetaData(), this);
		show.setFile(tivoFile);
	    } catch (Exception e) {
		MpegFile mpegFile = new MpegFile(showDir.getAbsolutePath(), files[i]);
		Properties properties = mpegFile.getProperties();
		show = new Show();
		show.setTitle(properties.getProperty("title"));
		show.setDescription(properties.getProperty("description"));
		show.setSize(mpegFile.length());
		// Convert from ms to s
		show.setStartTime(mpegFile.lastModified() / 1000);
		// These detais are not known at this time
		show.setDuration(-1);
		// The correct answer could be taken by examining this further.
		show.setContentType("video/mpeg");
		show.setSourceFormat("video/mpeg");
		show.setProvider(this);

		show.setFile(mpegFile);
		// The correct answer could be taken by examining this further.
		show.setFormat("MPEG-2");
	    }

	    newShows.add(show);
        }
        // The list is assigned only after the whole scan, never while it is partly built.
        shows = newShows;
    }

    /**
     * list of Shows in this provider.
     * @return list of Shows in this provider.
     */
    public List getShows() {
        // Returns the live list, not a copy.
        return shows;
    }

    /**
     * Set the file provider name.  This name will be used in the
     * Provider Drawer each show's tool tip.
     */
    public void setName( String newName ) {
        if (newName == null)
            name = "TiVo Recordings";
        else
            name = newName;
    }

    /**
     * The name of this FileProvider.  This name will be used in the
     * Provider Drawer each show's tool tip.
     * @return Name of this provider.
     */
    public String getName() {
        return name;
    }

    public String getSource() {
        return source;
    }

   /**
    * Return the name of the icon file representing this Provider type
    * @return Name of the icon file
    */
    public String getIconFileName() {
        return "status_icon_PC.png";
    }

    /**
     * Return this FileProvider's Identification String
     * @return Identity
     */
    public String getIdentity() {
        return showDir.getAbsolutePath();
    }

    /**
     * FileProvider is always a destination (for transfers).
     * @see ShowProvider#isDestination
     * @return True.
     */
    public boolean isDestination() {
        return true;
    }

    /**
     * FileProvider is always a source (for transfers).
     * @see ShowProvider#isSource
     * @return True.
     */
    public boolean isSource() {
        return true;
    }

	/**
	* The Show can be deleted from a FileProvider
	* @return True.
	*/
    public boolean canDelete() {
        return true;
    }

    /**
     * Deletes a give Show from the file system.
     * @param show The Show to delete.
     * @see ShowProvider#deleteShow
     */
    public void deleteShow(Show show) {
        // Locks the show, then the provider. The show leaves the list only once its file is gone
        // or never existed.
        synchronized (show) {
            // With no attached file, the name built from the show's metadata is used.
            File file = (show.getFile() != null) ? show.getFile() : makeFilename(show);
            if ((file != null) && file.exists() && !file.delete()) {
                return; // the file is still there, so the show stays listed
            }
            
            synchronized (this) {
                shows.remove(show);
            }
        }
    }

    /**
     * Copies at most maxLen characters and appends nothing for null. Spaces, '/' and ':' become
     * '_', and other punctuation is kept; "A/B: C" becomes "A_B__C".
     */
    private void translateString(String s, StringBuffer buf, int maxLen) {
        if (s == null) { return; }
        int len = Math.min(maxLen, s.length());
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                buf.append(c);
            } else if (Character.isSpaceChar(c)) {
                buf.append('_');
            } else if (c == '/') {
                buf.append('_');
            } else if (c == ':') {
                buf.append('_');
            } else {
                buf.append(c);
            }
        }
    }

    protected File makeFilename(Show show) {
        return new File(showDir, getFileName(show));
    }
    
    /**
     * Returns the size (in bytes) of the Show passed.
     * @param show The Show to query the size of.
     * @return Size (in bytes) of the Show passed.
     * @see ShowProvider#getShowSize
     */
    public long getShowSize(Show show) {
        // Uses the name derived from metadata, not show.getFile(), so a file stored under another
        // name reports 0.
        File file = makeFilename(show);
        if (file.exists()) {
            return file.length();
        } else {
            return 0;
        }
    }
    
    /**
     * Requests an OutputStream object to write a passed show to the disk.
     * @param show The Show to be written.
     * @param offset Offset indicating where to place the written data
     * in the file.
     * @return OutputStream to write the Show to disk.
     * @exception IOException
     */
    public OutputStream getOutputStream(Show show, long offset) throws IOException {
        File file = makeFilename(show);
        // Resuming needs an existing file exactly offset bytes long. With offset 0, an existing
        // non-empty file is truncated. A missing file is written from its start whatever the
        // offset.
        if (file.exists() && (offset > 0) && (file.length() != offset)) {
            throw new IOException("FileProvider: requested offset doesn't match file size");
        } else {
            Debug.println(2, "FileProvider.getOutputStream: appending (offset=" + offset + ") to file " + file);
            return new FileOutputStream(file, file.exists() && (file.length() == offset));
        }
    }
    
    public String getFullPath(Show show) {
	return getShowDir() + "/" + getFileName(show);
    }

    public String getFileName(Show show) {
        StringBuffer fn = new StringBuffer(128);
        translateString(show.getTitle(), fn, 64);
        fn.append('_');
        translateString(show.getEpisodeTitle(), fn, 96);
        // A separator is added only if the text does not already end in '_'. Title "News", no
        // episode, channel "702" and start 1200 give "News_702_1200.TiVo".
        if (fn.charAt(fn.length() - 1) != '_') {
            fn.append('_');
        }
        if (show.getChannel() != null) {
            fn.append(show.getChannel());
        }
        if (fn.charAt(fn.length() - 1) != '_') {
            fn.append('_');
        }
        fn.append(Long.toString(show.getStartTime()));
        // The extension is always .TiVo, whatever the show's format.
        fn.append(".TiVo");
        return fn.toString();
    }
}
