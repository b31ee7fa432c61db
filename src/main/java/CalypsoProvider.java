/*
 * Presents one discovered device's show list and video streams as a ShowProvider. The constructor
 * builds the base URL and starts a NowPlayingMaintainer thread. Every five minutes that thread
 * asks the server for the item count, then fetches the list in pages of up to 30 and publishes it
 * in shows. getInputStream opens a video download at a byte offset through session, which the
 * maintainer replaces on each query; both hold the maintainer's monitor while using it. Response
 * codes arriving through the Cocoa notification center drive isAuthorizationError and a
 * ProvidersChanged notice.
 */
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.torvatro.util.Debug;
import com.torvatro.util.URLEscaper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CalypsoProvider extends ShowProvider {
    InetAddress addr;
    int port;
    String protocol;
    String path;
    String serviceName;
    String source;
    String identity;
    URL url;
    List shows;

    CalypsoSession session;
    String mak = null;
    NowPlayingMaintainer npm;
    
    boolean gettingData = false;
    boolean recentErrorsFound = false;

    /**
     * Last HTTP status reported for this provider's connections; it is 0 until the first
     * notification arrives.
     */
    private int connectionCode = 0;
    
    public void setGettingData( boolean on ) {
	gettingData = on;
    }
    
    public boolean isGettingData() {
	return gettingData;
    }
    
    public void setRecentErrorsFound( boolean on ) {
	recentErrorsFound = on;
    }

    /**
     * Posts ProvidersChanged only when the code enters or leaves 401: 200 then 401 posts, 401 then
     * 200 posts, and 200 then 404 does not.
     */
    public synchronized void newConnectionResponceCode( NSNotification n ) {
	NSDictionary userInfo = n.userInfo();
	if (userInfo == null) {
	    return;
	}
	Integer code = (Integer)userInfo.objectForKey( "Code" );
	if (code != null) {
	    int oldCode = connectionCode;
	    connectionCode = code.intValue();
	    if (    ((oldCode == HttpURLConnection.HTTP_UNAUTHORIZED)
			&& (connectionCode != HttpURLConnection.HTTP_UNAUTHORIZED))
		 || ((oldCode != HttpURLConnection.HTTP_UNAUTHORIZED)
			&& (connectionCode == HttpURLConnection.HTTP_UNAUTHORIZED)))
	    {
		NSNotificationCenter
		    .defaultCenter()
		    .postNotification( new NSNotification("ProvidersChanged",null) );
	    }
	}
    }
    
    public boolean hadRecentErrors() {
	return recentErrorsFound;
    }
    
    public boolean isAuthorizationError() {
	return connectionCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }
    
    public CalypsoProvider( ProviderFactory spf, InetAddress theAddr, int thePort, String theProtocol, String thePath, String theService, String theIdentity ) {
	super( spf );
	
	addr = theAddr;
	port = thePort;
	protocol = theProtocol;
	path = thePath;
	serviceName = theService;
	// Drops the 15-character "Now Playing on " prefix, so "Now Playing on Den" gives the source
	// "Den".
	source = (serviceName.startsWith("Now Playing on "))
			? serviceName.substring(15) : serviceName;
	identity = theIdentity;
	
	NSSelector sel =
	    new NSSelector(
		"newConnectionResponceCode",
		new Class[]{ NSNotification.class });
	// Receives only NewConnectionResponceCode notifications that are posted with this provider as
	// their object.
	NSNotificationCenter.defaultCenter().addObserver(
	    this,
	    sel,
	    "NewConnectionResponceCode",
	    this);
	
	try {
	    // The protocol defaults to http, and the host is the numeric address, not a name.
	    url = new URL( (protocol==null) ? "http" : protocol, addr.getHostAddress(), port, path );
	} catch (MalformedURLException e) {
	    url = null;
	    Debug.println( 1, new StringBuffer()
	    				    .append("CalypsoProvider(): malformed URL with path ")
				    	    .append(path)
				    	    .toString() );
	}

	mak = System.getProperty("com.torvatro.mak");
	// Created last because its constructor starts the thread at once, and that thread reads url,
	// path, protocol and mak.
	npm = new NowPlayingMaintainer( url.toString() );
    }
    
    /**
     * Interrupting the maintainer ends its five-minute wait early, so the list is fetched again
     * with the new mak; an interrupt that lands outside the sleep stays pending and cuts the next
     * sleep short.
     */
    public void makChanged() {
	mak = System.getProperty("com.torvatro.mak");
	if (npm != null)
	    npm.interrupt();
    }
    
    public OffsetInputStream getInputStream( Show s, long offset ) throws TransferException {
	// Shares the maintainer's monitor with getNowPlaying, so a list refresh cannot replace session
	// while a download is connecting on it.
	synchronized (npm) {
	    int code = 0;
	    long len = 0L;
	    InputStream is;
	    try {
		URL u = s.getVideoLink();
		Debug.println( 3, "CalypsoProvider.getInputStream: Using link " + u );
		code = session.connect( u, offset );
		// Only 200 and 206 yield a stream; 404 maps to reason 1, 503 to reason 2 and any other
		// code to reason 5.
		switch (code) {
		case HttpURLConnection.HTTP_OK:
		case HttpURLConnection.HTTP_PARTIAL:
		    len = session.connection.getContentLength();
		    is = session.connection.getInputStream();
		    break;
		case HttpURLConnection.HTTP_NOT_FOUND:
		    throw new TransferException(1,
						"the resource was not found");
		case HttpURLConnection.HTTP_UNAVAILABLE:
		    throw new TransferException(2,
						"the server is busy");
		default:
		    throw new TransferException(5,
						"unknown error!");
		}
	    } catch (TransferException e) {
		throw e;
	    } catch (IOException e) {
		// an IOException after a successful response is reported as a connection failure
		int reason = 5;
		if (code == HttpURLConnection.HTTP_OK
			|| code == HttpURLConnection.HTTP_PARTIAL)
		{
		    reason = 4;
		}
		e.printStackTrace();
		throw new TransferException( reason, e.getMessage() );
	    }
	    /* With HTTP_OK the server ignored the requested range, so the
	     * stream starts at the beginning
	     */
	    if (len < 0) len = s.getSize();
	    if (code == HttpURLConnection.HTTP_OK) {
		offset = 0L;
	    } else if (code == HttpURLConnection.HTTP_PARTIAL) {
		// The stream starts at the first byte of the range: "bytes 1000-1999/5000" yields offset
		// 1000, taken from character 6 up to the dash; without the header the offset is 0.
		String theRange = session.connection.getHeaderField("Content-Range");
		if (theRange == null) {
		    offset = 0L;
		} else {
		    theRange = theRange.toLowerCase();
		    try {
			if (theRange.startsWith("bytes")) {
			    offset = Long.parseLong(theRange.substring(6, theRange.indexOf('-')));
			}
		    } catch (Exception e) {
			String msg = new StringBuffer().append("CalypsoProvider.getInputStream: error parsing Content-Range: ").append(theRange).toString();
			Debug.println(1, msg, e);
			throw new TransferException(5, msg);
		    }
		}
	    }
	    return new OffsetInputStream( offset, len, is );
	}
    }
    
    public List getShows() {
	return shows;
    }

    public String getName() {
	return serviceName;
    }
    
    public String getSource() {
	return source;
    }
    
    public String getIconFileName() {
	return "status_icon_RemoteDVR.png";
    }
    
    public String getIdentity() {
	return identity;
    }
    
    public boolean isDestination() {
	return false;
    }

    public boolean isSource() {
	return false;
    }

    /**
     * Background thread that keeps shows current; its own monitor keeps list refreshes from
     * running at the same time as getInputStream.
     */
    private class NowPlayingMaintainer implements Runnable {
	
	/**
	 * Cleared by stop; the loop checks it only after each sleep, so stopping takes effect once the
	 * current cycle ends.
	 */
	public boolean running = false;
	public boolean loaded = false;
	public long lastLoaded = 0L;
	public long lastModified = 0L;

	private String base;
	private int totalItems = 0;
	private Thread t;
	
	public NowPlayingMaintainer( String calypsoBase ) {
	    base = calypsoBase;
	    t = new Thread(this);
	    t.start();
	}
	
	public void interrupt() {
	    t.interrupt();
	}

	/**
	 * Takes the text after the first %2f in path, ignoring case, so a path ending in
	 * "Container=%2FShows" gives "Shows".
	 */
	private String getLeafPath() {
	    int leafPathBegin = path.toLowerCase().indexOf( "%2f" ) + 3;
	    return path.substring( leafPathBegin );
	}

	/**
	 * Fetches one page over a fresh session, asking for count items and, when anchor is set,
	 * adding the escaped anchor link and offset; each returned show is tied to this provider.
	 */
	public List queryForOffset( String anchor, int offset, int count )
	    throws Exception
	{
	    Debug.println( 2,
			   new StringBuffer().append("CalypsoProvider: Opening Calypso session to ")
				    .append(url)
				    .toString());
	    session = new CalypsoSession( new StringBuffer()
					.append(url.toString())
					.append("&Format=video/x-tivo-mpeg")
					.toString(),
					"tivo", mak, CalypsoProvider.this );

	    Debug.println( 2, new StringBuffer()
				    .append("CalypsoProvider: Getting Now Playing from ")
				    .append(addr).append(":").append(port)
				    .toString());

	    String anchorStr = "";
	    if (anchor != null) {
		String escaped = URLEscaper.escape(anchor);
		anchorStr = new StringBuffer()
		    .append("&AnchorItem=")
		    .append(escaped)
		    .append("&AnchorOffset=")
		    .append(offset)
		    .toString();
	    }
	    CalypsoQueryContainer query = session.queryContainer(new StringBuffer()
		.append("/")
		.append(getLeafPath())
		.append("&ItemCount=")
		.append(count)
		.append(anchorStr)
		.toString());

	    Debug.println( 2, new StringBuffer()
				    .append("CalypsoProvider: Got ")
				    .append(query.shows.size())
				    .append(" shows.")
				    .toString());
	    Iterator i = query.shows.iterator();
	    while (i.hasNext()) {
		Show s = (Show)i.next();
		s.setProvider( CalypsoProvider.this );
	    }

	    return query.shows;
	}

	public void getNowPlaying() throws Exception {
	    synchronized (this) {
		// query the total item count first
		try {
		    doStatusQuery();
		} catch (Exception e) {
		    // give it another go...
		    try {
			doStatusQuery();
		    } catch (Exception f) {
			Debug.println(1, "CalypsoProvider.getNowPlaying: caught second exception getting status");
			throw e;
		    }
		}

		// Pages hold at most 30 items: 75 items give bunchSize 30 and requests at 0, 30 and 60;
		// with 0 items the loop never runs, so its zero step is never taken.
		int bunchSize = (totalItems>30) ? 30 : totalItems;
		int max = totalItems;
		List newShows = new ArrayList(totalItems);
		
		// On the first load the page list itself is published, so pages show up as they arrive;
		// later refreshes keep the old list until the new one is complete.
		if (shows == null) shows = newShows;
		for (int i=0; i<max; i+=bunchSize) {
		    String anchor = null;
		    // Each page after the first is anchored at the video link of the last show already
		    // fetched.
		    if (newShows.size()>0) {
			Show s = (Show)newShows.get(newShows.size()-1);
			anchor = s.getVideoLink().toString();
		    }
		    try {
			newShows.addAll(queryForOffset(anchor, 0, bunchSize));
			// set this NOW, so the UI will start updating before we finish
			if (shows == newShows) notifyThatShowsChanged();
		    } catch (Exception e) {
			// give it another go...
			try {
			    newShows.addAll(queryForOffset(anchor, 0, bunchSize));
			} catch (Exception f) {
			    Debug.println(1, "CalypsoProvider.getNowPlaying: caught second exception getting NP");
			    // A second failure rethrows the first exception and abandons the refresh; shows
			    // keeps its previous list, or the partial list on a first load.
			    throw e;
			}
		    }
		}
		shows = newShows;
		notifyThatShowsChanged();
	    }
	}
	
	public void doStatusQuery() throws Exception{
	    Debug.println( 2,
			   new StringBuffer().append("CalypsoProvider: Opening Calypso session to ")
				    .append(url)
				    .toString());
	    // A plain http session carries no credentials; any other protocol sends a fixed user name
	    // together with mak.
	    if( protocol == null || protocol.equals("http") )
		session = new CalypsoSession( new StringBuffer()
					.append(url.toString())
					.append("&Format=video/x-tivo-mpeg")
					.toString(), CalypsoProvider.this );
	    else
		session = new CalypsoSession( new StringBuffer()
					.append(url.toString())
					.append("&Format=video/x-tivo-mpeg")
					.toString(), "tivo", mak, CalypsoProvider.this );

	    Debug.println( 2, new StringBuffer()
				    .append("CalypsoProvider: Getting Now Playing total items from ")
				    .append(addr).append(":").append(port)
				    .toString());

	    // ItemCount=0 asks only for the total, which then sets the paging in getNowPlaying.
	    CalypsoQueryContainer query = session.queryContainer(new StringBuffer()
		.append("/")
		.append(getLeafPath())
		.append("&ItemCount=0")
		.toString());

	    totalItems = query.totalItems;
	}
	
	public void run() {
	    running = true;
	    setRecentErrorsFound( false );
	    while (running) {
		lastModified = 1L;
		setGettingData( true );
		
		// Makes up to three full attempts per cycle, each with its own internal retries; errors
		// drops back to 0 on success, which ends the loop.
		int errors = 0;
		do { // up to three attempts
		    try {
			getNowPlaying();
			errors = 0;
			setRecentErrorsFound( false );
		    } catch (Exception e) {
			setRecentErrorsFound( true );
			errors++;
		    }
		} while (errors != 0 && errors < 3);
		setGettingData( false );
		setRecentErrorsFound( errors != 0 );
		
		notifyThatProviderRunStateChanged();
		
		try {
		    // wait before refreshing Now Playing
		    Thread.sleep( 5 * 60 * 1000 ); // 5 minutes * 60 seconds * 1000 ms
		} catch (InterruptedException e) {
		}
		// Listeners are notified again after the wait, before the next refresh begins.
		notifyThatProviderRunStateChanged();
	    }
	}
	
	public void stop() {
	    running = false;
	}
    }
}
