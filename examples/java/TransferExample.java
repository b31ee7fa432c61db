/*
 * Runs the window program's flow from the command line. It registers defaults, subscribes one
 * observer to six notification names, and builds the TransferEngine and ShowProviderController
 * that notified and the helpers read through static fields. It then polls for up to a minute until
 * the CalypsoProvider DVRs have loaded, filters every provider by the argument words and prints
 * it. Next it queues each matching DVR show for the first destination provider and waits for the
 * engine's queue to empty. Finally it prints the destination again, unfiltered.
 */
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.time.Instant;
import java.util.Iterator;
import java.util.Vector;

/**
 * Does the window program's part: registers its defaults, watches the notifications, finds the
 * DVRs, lists their shows narrowed by the words given, and transfers the matching ones into the
 * first local folder.
 *
 *   java -Dcom.torvatro.mak=MAK [-DVideoDirectory=folder] TransferExample [words]
 */
public class TransferExample {
    static ShowProviderController controller;
    static TransferEngine engine;

    /**
     * Dispatches on the sender's type before the name, so any notification whose object is a
     * ShowProviderController prints the provider count whatever its name. The name-based branches
     * cast the object to ShowProvider or Transfer. Any other name prints the name plus the object,
     * if there is one.
     */
    public void notified( NSNotification n ) {
	String name = n.name();
	Object o = n.object();
	if (o instanceof ShowProviderController)
	    System.out.println( name + ": " + ((ShowProviderController)o).getProviders().size() + " providers" );
	else if (name.equals( "ShowsChanged" ))
	    System.out.println( name + ": " + ((ShowProvider)o).getName() + " has " + ((ShowProvider)o).getShowsCount() + " shows" );
	else if (name.equals( "TransferListChanged" ))
	    System.out.println( name + ": " + engine.getTransferCount() + " queued" );
	else if (name.equals( "TransferProgressChanged" ))
	    System.out.println( name + ": " + ((Transfer)o).getShow().getTitle() + " " + (int)((Transfer)o).getPercentDone() + "%" );
	else
	    System.out.println( name + ((o == null) ? "" : ": " + o) );
    }

    /**
     * The heading compares the filtered count with the provider's full count and adds ", wrong
     * MAK" when the provider reports an authorization error.
     */
    static void printShows( ShowProvider p ) {
	NSArray shows = p.getFilteredShowsAsArray();
	System.out.println( p.getName() + " (" + p.getIdentity() + "): " + shows.count() + " of " + p.getShowsCount() + " shows"
			    + (p.isAuthorizationError() ? ", wrong MAK" : "") );
	for (int i = 0; i < shows.count(); i++) {
	    Show s = (Show)shows.objectAtIndex( i );
	    // getStartTime is seconds since 1970, so Instant.ofEpochSecond prints it as a UTC ISO-8601
	    // instant.
	    System.out.println( "  " + s.getTitle() + ": " + s.getEpisodeTitle() + "  " + s.getChannel() + "  "
				+ Instant.ofEpochSecond( s.getStartTime() ) + "  " + s.getSize() + " bytes" );
	}
    }

    /**
     * Copies the CalypsoProvider entries while holding the controller's monitor, the same lock the
     * tests take to walk getProviders. Callers can then iterate the returned Vector without
     * holding that lock.
     */
    static Vector dvrs() {
	Vector dvrs = new Vector();
	synchronized (controller) {
	    for (Iterator i = controller.getProviders().iterator(); i.hasNext();) {
		Object p = i.next();
		if (p instanceof CalypsoProvider) dvrs.add( p );
	    }
	}
	return dvrs;
    }

    /**
     * A DVR counts as not ready while it is fetching, or while it has no show list and no recent
     * errors. One that has failed therefore counts as done and doesn't hold up the wait. An empty
     * vector returns false, so the wait keeps polling until a DVR appears or time runs out.
     */
    static boolean loaded( Vector dvrs ) {
	for (int i = 0; i < dvrs.size(); i++) {
	    CalypsoProvider p = (CalypsoProvider)dvrs.get( i );
	    if (p.isGettingData() || (p.getShows() == null && !p.hadRecentErrors()))
		return false;
	}
	return dvrs.size() > 0;
    }

    public static void main( String[] args ) throws Exception {
	// Only warns; the run goes on without a MAK.
	if (System.getProperty( "com.torvatro.mak" ) == null)
	    System.err.println( "Set the MAK with -Dcom.torvatro.mak=..." );
	String home = System.getProperty( "user.home" );
	// NSDictionary pairs the two arrays by index, first values then keys, so for example "NO"
	// becomes the value of PortableDeviceEnabled. Registered defaults apply only where no value
	// has been set.
	NSUserDefaults.standardUserDefaults().registerDefaults( new NSDictionary(
	    new Object[] { home + "/Movies/Portable Device", "NO", "QuickTime", "iPod", "com.apple.quicktimeplayer", "TiVo Recordings" },
	    new Object[] { "PortableDeviceDirectory", "PortableDeviceEnabled", "PortableDeviceEnabler", "PortableDeviceName",
			   "PlayerBundleIdentifier", "VideoLibraryName" } ) );

	TransferExample observer = new TransferExample();
	// The selector must name the public notified method with its single NSNotification parameter
	// for the center to call it.
	NSSelector selector = new NSSelector( "notified", new Class[] { NSNotification.class } );
	String[] names = { "ProvidersChanged", "ShowsChanged", "TransferListChanged", "TransferStateChanged",
			   "TransferProgressChanged", "TransferDone" };
	// A null object subscribes to each name from any sender.
	for (int i = 0; i < names.length; i++)
	    NSNotificationCenter.defaultCenter().addObserver( observer, selector, names[i], null );

	// engine is assigned before the controller is built; notified reads engine when it gets
	// TransferListChanged.
	engine = new TransferEngine();
	controller = new ShowProviderController();

	// wait, at most a minute, for the DVRs found to load Now Playing
	long end = System.currentTimeMillis() + 60000;
	// Re-lists the DVRs every 250 ms, because providers can be added while the loop waits.
	while (!loaded( dvrs() ) && System.currentTimeMillis() < end)
	    Thread.sleep( 250 );

	ShowProvider destination = null;
	NSArray providers = controller.getProvidersAsArray();
	for (int i = 0; i < providers.count(); i++) {
	    ShowProvider p = (ShowProvider)providers.objectAtIndex( i );
	    // With no arguments the filter is null; otherwise the words are joined with single spaces,
	    // so args {"the", "office"} give "the office".
	    p.setSearchFilterText( (args.length == 0) ? null : String.join( " ", args ) );
	    printShows( p );
	    // Only the first destination in provider order is kept, but every provider is still
	    // printed.
	    if (destination == null && p.isDestination())
		destination = p;
	}

	Vector dvrs = dvrs();
	// With no destination the loop condition fails at once and nothing is queued.
	for (int i = 0; i < dvrs.size() && destination != null; i++) {
	    NSArray shows = ((ShowProvider)dvrs.get( i )).getFilteredShowsAsArray();
	    for (int j = 0; j < shows.count(); j++)
		engine.addTransfer( (Show)shows.objectAtIndex( j ), destination );
	}
	// Waits with no time limit until the engine's transfer count reaches zero.
	while (engine.getTransferCount() > 0)
	    Thread.sleep( 500 );

	if (destination != null) {
	    Thread.sleep( 2500 ); // the folder is polled every two seconds
	    // Clears the filter so the whole folder is listed, not only the shows that match the
	    // words.
	    destination.setSearchFilterText( null );
	    printShows( destination );
	}
	// Ends the process with status 0 whatever threads are still running.
	System.exit( 0 );
    }
}
