/*
 * Starts DvrStandIn with a MAK and 35 recordings, while the controller begins with a different
 * MAK. setUp polls the controller's providers every 100 ms for up to 20 s for the one whose
 * identity equals dvr.tsn. The tests run in name order: a checks discovery, b sees the
 * authorization error, switches to the right MAK and waits for the full list, and c queries the
 * server directly.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Finding the DVR, loading its Now Playing list and querying it, against the DVR stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NowPlayingTest {
    static final String MAK = "5551234567";
    static DvrStandIn dvr;
    static ShowProviderController controller;
    static CalypsoProvider provider;

    @BeforeClass
    public static void setUp() throws Exception {
	dvr = new DvrStandIn(Files.createTempDirectory("dvr").toFile(), MAK, 35, 0);
	File videos = Files.createTempDirectory("videos").toFile();
	NSUserDefaults.standardUserDefaults().setObjectForKey(videos.getPath(), "VideoDirectory");
	NSUserDefaults.standardUserDefaults().setObjectForKey(videos.getPath(), "PortableDeviceDirectory");
	// Starts with a MAK that differs from the DVR's, so the first load fails authorization in
	// b_loadsNowPlayingWithTheRightMak.
	System.setProperty("com.torvatro.mak", "0000000000");
	controller = new ShowProviderController();
	long end = System.currentTimeMillis() + 20000;
	while (provider == null && System.currentTimeMillis() < end) {
	    Thread.sleep(100);
	    // Iterates under the controller's monitor, as the other readers of getProviders do.
	    synchronized (controller) {
		for (Iterator i = controller.getProviders().iterator(); i.hasNext();) {
		    Object p = i.next();
		    if (((ShowProvider)p).getIdentity().equals(dvr.tsn)) provider = (CalypsoProvider)p;
		}
	    }
	}
    }

    @AfterClass
    public static void tearDown() throws Exception {
	dvr.stop();
    }

    /**
     * Polls every 100 ms for up to 30 s and returns quietly on timeout, leaving the assertions
     * that follow to fail.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
	long end = System.currentTimeMillis() + 30000;
	while (!done.getAsBoolean() && System.currentTimeMillis() < end)
	    Thread.sleep(100);
    }

    @Test
    public void a_findsTheDvr() {
	assertNotNull(provider);
	assertEquals(dvr.name, provider.getName());
	// A DVR provider is never a transfer destination.
	assertFalse(provider.isDestination());
    }

    @Test
    public void b_loadsNowPlayingWithTheRightMak() throws Exception {
	waitFor(() -> provider.isAuthorizationError() && !provider.isGettingData());
	assertTrue(provider.isAuthorizationError());
	assertTrue(provider.hadRecentErrors());
	assertEquals(0, provider.getShowsCount());

	System.setProperty("com.torvatro.mak", MAK);
	// After the property changes, makChanged makes the provider load again with the new MAK.
	provider.makChanged();
	waitFor(() -> provider.getShowsCount() == 35 && !provider.isGettingData());
	assertFalse(provider.isAuthorizationError());
	List shows = provider.getShows();
	assertEquals(35, shows.size());
	HashSet ids = new HashSet();
	for (int i = 0; i < shows.size(); i++) {
	    Show s = (Show)shows.get(i);
	    ids.add(s.getProgramId());
	    assertSame(provider, s.getProvider());
	    // Each show's size must equal the length of its file in the DVR folder, matched by program
	    // id.
	    assertEquals(new File(dvr.dir, s.getProgramId() + ".TiVo").length(), s.getSize());
	}
	assertEquals(35, ids.size());
	// The first recording, EP10000000, comes last in the loaded list.
	Show first = (Show)shows.get(shows.size() - 1);
	assertEquals("EP10000000", first.getProgramId());
	assertEquals("Office, The", first.getTitle());
	assertEquals("Pilot (1)", first.getEpisodeTitle());
	assertEquals("KTVU", first.getChannel());
	assertEquals("2-1", first.getSourceChannel());
	assertEquals(1176667200L, first.getStartTime());
	assertEquals("save-until-i-delete-recording.png", first.getIconFileName());

	// Connects with the MAK to the show's video link at offset 0 and reads the first four bytes to
	// check the file's signature.
	CalypsoSession session = new CalypsoSession(first.getVideoLink().toString(), "tivo", MAK, null);
	assertEquals(200, session.connect(first.getVideoLink(), 0));
	InputStream in = session.getInputStream();
	byte[] magic = in.readNBytes(4);
	in.close();
	assertEquals("TiVo", new String(magic, "US-ASCII"));
    }

    @Test
    public void c_queriesTheServer() throws Exception {
	// Queries the DVR port over https and expects the version and organization that it reports.
	CalypsoQueryServer server = new CalypsoSession("https://127.0.0.1:" + dvr.port + "/", "tivo", MAK, null).queryServer();
	assertEquals(DvrStandIn.Version, server.version);
	assertEquals("TiVo, Inc.", server.organization);
    }
}
