/*
 * Starts an HttpServer on a loopback ephemeral port whose contexts reproduce a redirect, a cookie
 * gate, a reply with the wrong range and container queries. It then checks CalypsoSession,
 * CalypsoQueryContainer and CalypsoProvider against those contexts. Static fields carry what the
 * handlers saw, and the once-only failure, across tests in the same class run.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** CalypsoSession's redirects, cookies and errors, CalypsoQueryContainer's links, and CalypsoProvider's paging. */
public class CalypsoSessionTest {
    static HttpServer server;
    static String base;
    static String cookieSeen;
    /**
     * Set on the first anchored paged request and never reset, so only one 503 is sent for the
     * whole class run.
     */
    static boolean failedOnce;

    static void send(HttpExchange x, int code, String body) throws IOException {
	byte[] b = body.getBytes("UTF-8");
	// HttpServer treats -1 as no body and 0 as a chunked body, so an empty body must be sent as
	// -1.
	x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
	x.getResponseBody().write(b);
	x.close();
    }

    /** 35 shows, paged from AnchorItem and AnchorOffset; the first query for a later page fails once. */
    static void paged(HttpExchange x) throws IOException {
	// Decodes the raw query so that the encoded container and anchor slashes turn into "/" before
	// the patterns run.
	String q = URLDecoder.decode(x.getRequestURI().getRawQuery(), "UTF-8");
	Matcher count = Pattern.compile("ItemCount=(\\d+)").matcher(q);
	Matcher anchor = Pattern.compile("AnchorItem=.*/(\\d+)\\.TiVo&AnchorOffset=(\\d+)").matcher(q);
	// The query must carry ItemCount; otherwise count.group(1) further down throws.
	count.find();
	int start = 0;
	if (anchor.find()) {
	    // The first page, which has no anchor, always succeeds; the first request for a later page
	    // gets 503 and repeats are served.
	    if (!failedOnce) {
		failedOnce = true;
		send(x, 503, "");
		return;
	    }
	    start = Integer.parseInt(anchor.group(1)) + 1 + Integer.parseInt(anchor.group(2));
	}
	StringBuffer xml = new StringBuffer("<TiVoContainer><Details><TotalItems>35</TotalItems></Details>");
	// Emits items from start up to min(35, start + count): start 16 with count 16 gives 16–31, and
	// start 32 gives 32–34.
	for (int i = start; i < Math.min(35, start + Integer.parseInt(count.group(1))); i++)
	    xml.append("<Item><Details><Title>Show " + i + "</Title></Details><Links><Content><Url>http://127.0.0.1/download/"
		+ i + ".TiVo</Url><ContentType>video/x-tivo-mpeg</ContentType></Content></Links></Item>");
	send(x, 200, xml.append("</TiVoContainer>").toString());
    }

    @BeforeClass
    public static void setUp() throws Exception {
	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	// A 302 with a relative Location that leads to the cookie gate.
	server.createContext("/moved", x -> {
	    x.getResponseHeaders().set("Location", "/needcookie");
	    send(x, 302, "");
	});
	// Without a Cookie header this answers 400 and sets sid. Because the test expects 200, the
	// session has to resend with that cookie after the 400.
	server.createContext("/needcookie", x -> {
	    cookieSeen = x.getRequestHeaders().getFirst("Cookie");
	    if (cookieSeen == null) {
		x.getResponseHeaders().set("Set-Cookie", "sid=abc123; path=/");
		send(x, 400, "");
	    } else {
		send(x, 200, "ok");
	    }
	});
	// Always reports a range starting at 0, whatever offset was asked for.
	server.createContext("/badrange", x -> {
	    x.getResponseHeaders().set("Content-Range", "bytes 0-99/100");
	    send(x, 206, "x".repeat(100));
	});
	server.createContext("/TiVoConnect", x -> {
	    // getQuery is the decoded query, so the encoded container "%2FPaged" matches as "/Paged".
	    if (x.getRequestURI().getQuery().contains("Container=/Paged")) {
		paged(x);
		return;
	    }
	    // The LastChangeDate here is hex: 0x10 is the 16 asserted as lastChange.
	    send(x, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><TiVoContainer><Details><Title>Now Playing</Title>"
	    + "<TotalItems>2</TotalItems><LastChangeDate>0x10</LastChangeDate></Details>"
	    + "<Item><Details><Title>Nova</Title><CopyProtected>Yes</CopyProtected></Details><Links>"
	    + "<Content><Url>http://127.0.0.1/download/a.TiVo</Url><ContentType>video/x-tivo-mpeg</ContentType></Content>"
	    + "<CustomIcon><Url>urn:tivo:image:expires-soon-recording</Url><ContentType>image/*</ContentType></CustomIcon>"
	    + "</Links></Item><Item><Details><Title>Lost</Title><ContentType>video/x-tivo-mpeg</ContentType><SourceChannel>702</SourceChannel></Details><Links>"
	    + "<Content><Url>http://127.0.0.1/download/b.TiVo</Url><ContentType>video/x-tivo-mpeg</ContentType></Content>"
	    + "<CustomIcon><Url>urn:tivo:image:in-progress-recording</Url><ContentType>image/*</ContentType></CustomIcon>"
	    + "</Links></Item></TiVoContainer>");
	});
	server.start();
	base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void tearDown() {
	server.stop(0);
    }

    @Test
    public void followsRedirectsAndSendsTheSessionCookie() throws Exception {
	CalypsoSession session = new CalypsoSession(base, null);
	assertEquals(200, session.connect("/moved"));
	// The header value asserted is the cookie's name=value followed by a semicolon, without the
	// path attribute.
	assertEquals("sid=abc123;", cookieSeen);
	// The connection's final URL proves the redirect was followed to /needcookie.
	assertTrue(session.connection.getURL().getPath().endsWith("/needcookie"));
    }

    @Test
    public void rejectsMissingResourcesAndWrongRanges() throws Exception {
	CalypsoSession session = new CalypsoSession(base, null);
	try {
	    // No context matches /missing, so the server answers 404.
	    session.connect("/missing");
	    fail();
	} catch (IOException e) {
	    assertEquals("invalid response: 404", e.getMessage());
	}
	session.connect(new URL(base + "badrange"), 0);
	try {
	    // Asks the same session for offset 50, and /badrange answers with a range starting at 0,
	    // which gives the mismatch message asserted below.
	    session.connect(50);
	    fail();
	} catch (IOException e) {
	    assertEquals("invalid range: 0 !=50", e.getMessage());
	}
    }

    @Test
    public void readsCopyProtectionIconsAndVideoLinks() throws Exception {
	CalypsoQueryContainer c = new CalypsoSession(base, null).queryContainer("/NowPlaying");
	assertEquals("Now Playing", c.title);
	assertEquals(2, c.totalItems);
	assertEquals(16L, c.lastChange);
	Show nova = (Show)c.shows.get(0);
	Show lost = (Show)c.shows.get(1);
	assertTrue(nova.isCopyProtected());
	// A copy-protected show gets the incompatible icon instead of the one named by its CustomIcon
	// link.
	assertEquals("status_icon_Incompatible.png", nova.getIconFileName());
	// Without copy protection the icon name is the last segment of the CustomIcon urn plus ".png".
	assertEquals("in-progress-recording.png", lost.getIconFileName());
	assertTrue(lost.isRecording());
	// A SourceChannel with no dash is taken whole as the major channel.
	assertEquals("702", lost.getMajorChannel());
	assertEquals(new URL("http://127.0.0.1/download/b.TiVo"), lost.getVideoLink());
	assertEquals("video/x-tivo-mpeg", lost.getContentType());
	// The two links are the Content link and the CustomIcon link.
	assertEquals(2, lost.getLinks().size());
    }

    @Test
    public void loadsEveryPageOfAServiceWithoutAProtocolAfterAFailedQuery() throws Exception {
	CalypsoProvider p = new CalypsoProvider(null, InetAddress.getByName("127.0.0.1"), server.getAddress().getPort(), null,
	    "/TiVoConnect?Command=QueryContainer&Container=%2FPaged", "Now Playing on Den", "den");
	long end = System.currentTimeMillis() + 20000;
	// Polls every 100 ms for up to 20 s until the list exists and fetching has stopped, or until
	// errors are reported.
	while ((p.getShows() == null || p.isGettingData()) && !p.hadRecentErrors() && System.currentTimeMillis() < end)
	    Thread.sleep(100);
	assertFalse(p.hadRecentErrors());
	assertEquals(35, p.getShowsCount());
	for (int i = 0; i < 35; i++)
	    assertEquals("Show " + i, ((Show)p.getShows().get(i)).getTitle());

	// a listed show can be written and read back
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	// Serializes the last show and reads it back, checking that its video link survives the round
	// trip.
	new ObjectOutputStream(bytes).writeObject(p.getShows().get(34));
	Show copy = (Show)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	assertEquals(new URL("http://127.0.0.1/download/34.TiVo"), copy.getVideoLink());
    }
}
