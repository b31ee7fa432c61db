import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.torvatro.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Class for manage connections to a TiVo DVR
 */
public class CalypsoSession {
    /**
     * Shared by every session because it is installed as the process-wide default authenticator.
     */
    static CalypsoAuthenticator authenticator = new CalypsoAuthenticator();
    
    static {
        /* use the local trust store */
        System.setProperty("javax.net.ssl.trustStore", "cert.db");
	// Names the parser class that XMLReaderFactory.createXMLReader() builds in the query methods.
	System.setProperty("org.xml.sax.driver", "org.apache.crimson.parser.XMLReaderImpl");
         
	/* We'll handle redirects */
	HttpURLConnection.setFollowRedirects(false);

	/* We can handle authentication */
	Authenticator.setDefault(authenticator);

        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }
         };
        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            Debug.println(1,"CalypsoSession.static: Couldn't install all-trusting trust manager.");
        }
        
    }

    /** The notification object that will be sent back as the sender */
    Object notificationObj;
    
    /** Stored cookies */
    protected Hashtable cookies = new Hashtable();
    
    /** base URL.  all requests without embedded http:// are relative to this */
    URL url;     
    
    /** current connection (if any) */
    public HttpURLConnection connection;
    
    /**
     * Create a new CalypsoSession to 'base', with username and password.
     */
    public CalypsoSession(String base, String username, String password, Object notifObj) throws MalformedURLException {
	notificationObj = notifObj;
	url = new URL(base);
	try {
	    // Credentials are registered under the resolved numeric address, not the host name. An
	    // unresolvable host leaves the session without credentials instead of failing
	    // construction.
	    authenticator.addAuthentication(InetAddress.getByName(url.getHost()).getHostAddress(), username, password);
	} catch (UnknownHostException e) {
	    Debug.println(1, "CalypsoSession: unknown host in supplied base URL: " + base);
	}
    }

    /**
     * Create a new CalypsoSession to 'base'.  It is expected that authentications will be added later.
     */
    public CalypsoSession(String base, Object notifObj) throws MalformedURLException {
	notificationObj = notifObj;
	url = new URL(base);
    }

    /**
     * Create a new connection where 'path' is relative to 'base'.  'path' should be properly quoted.
     * Throws IOException if response code is not OK(200).
     */
    public int connect(String path) throws IOException, MalformedURLException {
	// Relative paths resolve against the current url, which every connect call replaces, including
	// with redirect targets.
	int code = connect(new URL(url, path), 0);
	if (code != HttpURLConnection.HTTP_OK) {
	    throw new IOException("invalid response: " + code);
	}
	return code;
    }

    /**
     * Create (and return) a new connection to the supplied offset.  This
     * call is only valid once an initial connection has been created.  An
     * IOException is thrown if it is not a PARTIAL_CONTENT(206) response
     * or the returned range does not start at the specified offset.
     */
    public int connect(long offset) throws IOException {
	// Reconnects to the last URL used, so an earlier connect must have set url.
	int code = connect(url, offset);
	if (code != HttpURLConnection.HTTP_PARTIAL) {
	    throw new IOException("not a partial response: " + code);
        }
	String range = connection.getHeaderField("content-range");
	if ((range == null) || !range.startsWith("bytes ") || (range.indexOf('-') < 0)) {
	    throw new IOException("invalid range header: " + range);
	}
	// "bytes 1000-1999/5000" yields 1000, which must equal the requested offset.
	long rangeBytes = Long.parseLong(range.substring(6, range.indexOf('-')));
	if (rangeBytes != offset) {
	    throw new IOException("invalid range: " + rangeBytes + " !=" + offset);
	}
	return code;
    }
    
    /**
     * Create a new connection to an absolute 'url', possibly at 'offset'.
     */
    public int connect(URL url, long offset) throws IOException, MalformedURLException {
	Debug.println(5,"CalypsoSession.connect: " + url);

	for (;;) {
	    // Stored on every attempt, so later relative paths and offset retries follow redirects.
	    this.url = url;
	    connection = (HttpURLConnection)url.openConnection();

            // install a hostname verifier to allow the server name to disagree
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection)connection).setHostnameVerifier(new CalypsoHostnameVerifier());
            }

	    /* if an offset is specified, it means we should only retrieve 
	     * from that location onwards */
	    if (offset > 0) {
		Debug.println(5,"CalypsoSession.connect: requesting data from offset " + offset);
		// Open-ended range: offset 1000 asks for byte 1000 through the end.
		connection.setRequestProperty("Range", "bytes=" + offset + "-");
	    }

	    /* send the session cookie with the request */
	    String session_id = (String)cookies.get("sid");
	    if (session_id != null) {
		Debug.println(5,"CalypsoSession.connect: setting session cookie on the request");
		connection.setRequestProperty("Cookie", "sid=" + session_id + ";");
	    }

	    /* log the request header names */
	    Debug.println(8,"CalypsoSession.connect: request property names are " + connection.getRequestProperties().keySet().toString());
	    
	    // This sends the request, so every request property must be set above it. Every code,
	    // including redirects, is posted as a notification before it is handled.
	    int code = connection.getResponseCode();
	    Object[] tivoCode = new Object[]{new Integer(code)};
	    Object[] keys = new Object[]{"Code"};
	    NSDictionary dict = new NSDictionary(tivoCode, keys);
	    NSNotificationCenter.defaultCenter().postNotification(new NSNotification("NewConnectionResponceCode", notificationObj, dict));
	    
	    /* check for a "tivo-message at all protocol requests */
	    String msg = connection.getHeaderField("tivo-message");
	    // The message is only used in the exception text for unexpected codes.
	    msg = (msg == null) ? "" : (", " + msg);
	    
	    /* look for a cookie every request.. just to be safe.. */
	    String cookie = connection.getHeaderField("Set-Cookie");
	    if (cookie != null) {
		int start = cookie.indexOf("sid=");
		int end = cookie.indexOf(";");
		// "sid=ABC; path=/" gives start 0, end 7 and sid "ABC". The value runs to the first
		// semicolon and must be at least two characters long.
		if ((start >= 0) && (end > start + 5)) {
		    String sid = cookie.substring(start + 4, end);
		    cookies.put("sid", sid);
		    Debug.println(8,"CalypsoSession.connect: stored session cookie");
		}
	    }
	    
	    Debug.println(8,"CalypsoSession.connect: returned code " + code);
	    
	    // 404 and 503 are returned rather than thrown; connect(String) then rejects anything but
	    // 200.
	    switch (code) {
	    case HttpURLConnection.HTTP_OK:
	    case HttpURLConnection.HTTP_PARTIAL:
	    case HttpURLConnection.HTTP_NOT_FOUND:
	    case HttpURLConnection.HTTP_UNAVAILABLE:
		return code;
		
	    case HttpURLConnection.HTTP_MOVED_TEMP:
		// Location may be relative and resolves against the URL just requested. Only 302 is
		// followed; other redirect codes reach the exception.
		url = new URL(url, connection.getHeaderField("location"));
		Debug.println(3,"CalypsoSession.connect: redirect to " + url );
		continue;
		
	    case 416:
		
		/* the requested range can't be satisfied; retry from the start */
		offset = 0;
		continue;
		
	    case HttpURLConnection.HTTP_BAD_REQUEST:
		
		/* if this reply brought a cookie we didn't send, try again with it */
		if (session_id != null) break; // a cookie was already sent
		
		// The retry sends the new cookie, so a second 400 breaks out at the check above and ends
		// the loop.
		if (cookies.get("sid") != null) {
		    continue;
		}
		
		break;
	    }
	    throw new IOException("unknown reply (code=" + code + ")" + msg);
	}
    }
    
    /**
     * Get an inputstream from the most recent connection.
     */
    public InputStream getInputStream() throws IOException {
	// Precondition: a connect call has run. This reads the body of the latest response.
	return connection.getInputStream();
    }
    
    /**
     * query the active tivo for its basic data
     */
    public CalypsoQueryServer queryServer() throws IOException {
	connect("/TiVoConnect?Command=QueryServer");
	
	try {
	    CalypsoQueryServer parser = new CalypsoQueryServer();
	    XMLReader xr = XMLReaderFactory.createXMLReader();
	    xr.setContentHandler(parser);
	    InputStream in = getInputStream();
	    try {
		// The body is decoded as UTF-8 whatever charset the response declares.
		xr.parse(new InputSource(new InputStreamReader(in, "UTF-8")));
	    } finally {
		in.close();
	    }
	    return parser;
	} catch (SAXException e) {
	    // SAX errors become IOException, so callers handle a single exception type.
	    throw new IOException("XML error: " + e.getMessage());
	}
    }
    
    /**
     * query the active tivo for its top level data
     */
    public CalypsoQueryContainer queryContainer() throws IOException {
	return queryContainer("/TiVoConnect?Command=QueryContainer");
    }
    
    /**
     * query the active tivo for the list of shows.  There's really nothing special
     * about 'url' except that it's a fully qualified URL from the top level query.
     */
    public CalypsoQueryContainer queryContainer(String url) throws IOException {
	// A bare container id is wrapped into a recursive request as given, without URL encoding.
	// "/NowPlaying" becomes ...Container=/NowPlaying&Recurse=Yes.
	if (!url.startsWith("/TiVoConnect?")) {
	    url = "/TiVoConnect?Command=QueryContainer&Container=" + url + "&Recurse=Yes";
	}
	connect(url);
	
	try {
	    CalypsoQueryContainer parser = new CalypsoQueryContainer();
	    XMLReader xr = XMLReaderFactory.createXMLReader();
	    xr.setContentHandler(parser);
	    InputStream in = getInputStream();
	    try {
		xr.parse(new InputSource(new InputStreamReader(in, "UTF-8")));
	    } finally {
		in.close();
	    }
	    return parser;
	} catch (SAXException e) {
	    throw new IOException("XML error: " + e.getMessage());
	}
    }
}
