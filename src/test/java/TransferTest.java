/*
 * Starts a DvrStandIn with five recordings and points the app's defaults and MAK at temporary
 * folders. It then waits until ShowProviderController has found both the DVR and the local folder
 * provider. The tests queue transfers on one shared TransferEngine and check the copied files, the
 * queue order and the states. A Recorder registered for every notification keeps the finished
 * paths, each transfer's first reported byte count and the highest transcoding percentage. The
 * tests share the engine, the folder and the DVR's speed, so they run in name order, and later
 * tests delete local files left by earlier ones before fetching them again.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Transfers from the DVR stand-in into a local folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TransferTest {
    static final String MAK = "7771234567";
    static DvrStandIn dvr;
    static CalypsoProvider dvrProvider;
    static FileProvider folder;
    static File portable;
    static TransferEngine engine;
    static Recorder recorder = new Recorder();

    public static class Recorder {
	Vector done = new Vector();
	Hashtable firstProgress = new Hashtable();
	double transcoded = 0;

	/**
	 * TransferDone carries the finished file's path, which the tests look for. For progress, only
	 * the first byte count seen outside transcoding is kept per transfer, which shows where a
	 * resumed transfer picked up.
	 */
	public synchronized void note(NSNotification n) {
	    if (n.name().equals("TransferDone"))
		done.add(n.object());
	    if (n.name().equals("TransferProgressChanged")) {
		Transfer t = (Transfer)n.object();
		if (t.getState() == Transfer.Transcoding)
		    transcoded = Math.max(transcoded, t.getPercentDone());
		else if (!firstProgress.containsKey(t))
		    firstProgress.put(t, Long.valueOf(t.getBytesTransferred()));
	    }
	}
    }

    @BeforeClass
    public static void setUp() throws Exception {
	File dvrDir = Files.createTempDirectory("dvr").toFile();
	for (int i = 0; i < 4; i++)
	    DvrStandIn.record(dvrDir, i, DvrStandIn.VideoBytes);
	// This recording has only 5000 bytes of video, and test a expects it to be dropped as invalid.
	DvrStandIn.record(dvrDir, 4, 5000);
	// The constructor is asked to make no recordings because the folder already holds five, and
	// zero bytes per second means no throttle.
	dvr = new DvrStandIn(dvrDir, MAK, 0, 0);
	File videos = Files.createTempDirectory("videos").toFile();
	portable = new File(videos, "iPod");
	NSUserDefaults d = NSUserDefaults.standardUserDefaults();
	d.setObjectForKey(videos.getPath(), "VideoDirectory");
	d.setObjectForKey(portable.getPath(), "PortableDeviceDirectory");
	d.setObjectForKey("YES", "PortableDeviceEnabled");
	d.setObjectForKey("QuickTime", "PortableDeviceEnabler");
	d.setObjectForKey("iPod", "PortableDeviceName");
	d.setObjectForKey("com.apple.quicktimeplayer", "PlayerBundleIdentifier");
	System.setProperty("com.torvatro.mak", MAK);
	// A null name and object subscribe the recorder to every notification.
	NSNotificationCenter.defaultCenter().addObserver(recorder,
	    new NSSelector("note", new Class[] { NSNotification.class }), null, null);
	ShowProviderController controller = new ShowProviderController();
	// The DVR's provider is matched by its TSN. Waiting until it lists five shows makes sure
	// show() can find any recording.
	waitFor(() -> {
	    synchronized (controller) {
		for (Iterator i = controller.getProviders().iterator(); i.hasNext();) {
		    ShowProvider p = (ShowProvider)i.next();
		    if (p instanceof FileProvider) folder = (FileProvider)p;
		    if (p.getIdentity().equals(dvr.tsn)) dvrProvider = (CalypsoProvider)p;
		}
	    }
	    return dvrProvider != null && dvrProvider.getShowsCount() == 5;
	});
	engine = new TransferEngine();
    }

    @AfterClass
    public static void tearDown() throws Exception {
	dvr.stop();
    }

    /**
     * Polls every 50 ms for up to 40 seconds, then asserts once more, so a timeout fails the test
     * instead of returning quietly.
     */
    static void waitFor(BooleanSupplier done) throws Exception {
	long end = System.currentTimeMillis() + 40000;
	while (!done.getAsBoolean() && System.currentTimeMillis() < end)
	    Thread.sleep(50);
	assertTrue(done.getAsBoolean());
    }

    static Show show(int i) {
	for (Iterator s = dvrProvider.getShows().iterator(); s.hasNext();) {
	    Show show = (Show)s.next();
	    // Rebuilds record's program id; for example, i=2 gives EP + 100074 + 0 + 2 = EP10007402.
	    // record uses i % 10, so the two agree only for i below 10.
	    if (show.getProgramId().equals("EP" + (100000 + i * 37) + "0" + i))
		return show;
	}
	return null;
    }

    static File local(Show s) {
	return new File(folder.getFullPath(s));
    }

    static byte[] recorded(Show s) throws Exception {
	return Files.readAllBytes(new File(dvr.dir, s.getProgramId() + ".TiVo").toPath());
    }

    static Transfer transfer(Show s, boolean lowPriority) throws Exception {
	if (lowPriority)
	    engine.addTransferWithLowPriority(s, folder);
	else
	    engine.addTransfer(s, folder);
	return engine.getTransferInQueueForShow(s);
    }

    @Test
    public void a_transfersResumesAndDropsInvalidFiles() throws Exception {
	Show s = show(0);
	Transfer t = transfer(s, false);
	waitFor(() -> t.isDone());
	assertEquals(Transfer.Completed, t.getState());
	assertArrayEquals(recorded(s), Files.readAllBytes(local(s).toPath()));
	assertTrue(recorder.done.contains(local(s).getPath()));
	// record gave show 0 the title "The Office", and the folder provider is expected to list it as
	// "Office, The".
	waitFor(() -> folder.getShowsCount() == 1);
	assertEquals("Office, The", ((Show)folder.getShows().get(0)).getTitle());

	Show half = show(1);
	byte[] all = recorded(half);
	// With the first half already on disk, the first progress report must be past half, which
	// shows a resume rather than a restart.
	Files.write(local(half).toPath(), Arrays.copyOf(all, all.length / 2));
	Transfer resumed = transfer(half, false);
	waitFor(() -> resumed.isDone());
	assertEquals(Transfer.Completed, resumed.getState());
	assertArrayEquals(all, Files.readAllBytes(local(half).toPath()));
	assertTrue(((Long)recorder.firstProgress.get(resumed)).longValue() > all.length / 2);

	Show small = show(4);
	Transfer invalid = transfer(small, false);
	waitFor(() -> invalid.isDone());
	// Recording 4, with only 5000 bytes of video, must not complete, must leave no local file and
	// must post no TransferDone.
	assertNotEquals(Transfer.Completed, invalid.getState());
	assertFalse(local(small).exists());
	assertFalse(recorder.done.contains(local(small).getPath()));
    }

    @Test
    public void b_ordersPostponesCancelsAndStops() throws Exception {
	// At 400000 bytes per second a full recording of 1126400 bytes takes about 2.8 seconds. That
	// leaves time to queue ahead of a running transfer and to cancel one.
	dvr.bytesPerSecond = 400000;
	Show low = show(2), normal = show(3);
	Transfer background = transfer(low, true);
	waitFor(() -> background.getBytesTransferred() > 0);
	// A normal transfer takes index 0 ahead of the running low-priority one, which goes to Waiting
	// and keeps its partial file.
	Transfer foreground = transfer(normal, false);
	assertSame(foreground, engine.getTransfer(0));
	assertSame(background, engine.getTransfer(1));
	assertEquals(Transfer.Waiting, background.getState());
	long partial = local(low).length();
	assertTrue(partial > 0 && partial < recorded(low).length);
	waitFor(() -> foreground.isDone() && background.isDone());
	assertEquals(Transfer.Completed, background.getState());
	assertArrayEquals(recorded(low), Files.readAllBytes(local(low).toPath()));
	assertArrayEquals(recorded(normal), Files.readAllBytes(local(normal).toPath()));

	local(low).delete();
	Transfer cancelled = transfer(low, false);
	waitFor(() -> cancelled.getBytesTransferred() > 0);
	// Removing the transfer empties the queue, deletes the partial file and sets the state to
	// Cancelled.
	engine.removeTransfer(low, folder);
	assertEquals(0, engine.getTransferCount());
	waitFor(() -> !local(low).exists());
	assertEquals(Transfer.Cancelled, cancelled.getState());

	local(normal).delete();
	transfer(low, false);
	transfer(normal, true);
	assertEquals(2, engine.getTransferCount());
	engine.stopAllTransfers();
	assertEquals(0, engine.getTransferCount());
	dvr.bytesPerSecond = 0;
    }

    @Test
    public void c_transcodesForThePortableDevice() throws Exception {
	Show s = show(0);
	local(s).delete();
	// With the portable device enabled, the result goes to the iPod folder as .m4v, and the
	// assertion expects it to match the recording byte for byte.
	File m4v = new File(portable, local(s).getName().replace(".TiVo", ".m4v"));
	m4v.delete();
	// Reset so that the 100 percent checked below can only come from this transfer.
	recorder.transcoded = 0;
	Transfer t = transfer(s, false);
	waitFor(() -> t.isDone());
	assertEquals(Transfer.Completed, t.getState());
	assertArrayEquals(recorded(s), Files.readAllBytes(m4v.toPath()));
	assertEquals(100.0, recorder.transcoded, 0.0);
    }
}
