/*
 * Fills a temporary VideoDirectory with two .TiVo files, one carrying a block written with the
 * MAK, and a plain .mpg. It then checks the FileProvider that the controller makes for that
 * folder. Tests run in name order (a, b, c_names, c_renames, d, e) and share the folder, the
 * provider's filters and the MAK system property, so each test expects the state the earlier ones
 * left.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The recordings in a local folder, through the FileProvider the controller makes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocalRecordingsTest {
    /**
     * Used both to write the protected file and as the com.torvatro.mak property, so the provider
     * can read that file's metadata.
     */
    static final String MAK = "1234567890";
    static File dir;
    static ShowProviderController controller;
    static FileProvider provider;

    @BeforeClass
    public static void setUp() throws Exception {
	dir = Files.createTempDirectory("videos").toFile();
	System.setProperty("com.torvatro.mak", MAK);
	NSUserDefaults d = NSUserDefaults.standardUserDefaults();
	d.setObjectForKey(dir.getPath(), "VideoDirectory");
	d.setObjectForKey(new File(dir, "portable").getPath(), "PortableDeviceDirectory");
	DvrStandIn.writeTiVoFile(new File(dir, "office.TiVo"), DvrStandIn.metadataXml("The Office", "Pilot",
	    "A new job begins.", 1176667200L, 1800000L, "2", "1", "KTVU", "EP1001", "SH1001"), null, null, 2000);
	// Only this file is written with the extra block and the MAK; office.TiVo passes null for both
	// and stays readable whatever the MAK is.
	DvrStandIn.writeTiVoFile(new File(dir, "secret.TiVo"), DvrStandIn.metadataXml("Nova", "Deep Water",
	    "Fish & ships.", 1176753600L, 3600000L, "9", "", "KQED", "EP2002", "SH2002"),
	    new byte[80], MAK, 2000);
	Files.write(new File(dir, "holiday.mpg").toPath(), new byte[3000]);
	controller = new ShowProviderController();
	// Takes the controller's first provider to be the FileProvider for VideoDirectory.
	provider = (FileProvider)controller.getProviders().iterator().next();
    }

    /**
     * Linear search for the first show whose title matches exactly; null when there is none.
     */
    static Show find(ShowProvider p, String title) {
	NSArray a = p.getShowsAsArray();
	for (int i = 0; i < a.count(); i++)
	    if (title.equals(((Show)a.objectAtIndex(i)).getTitle()))
		return (Show)a.objectAtIndex(i);
	return null;
    }

    @Test
    public void a_listsRecordingsWithTheMak() throws Exception {
	assertEquals(dir.getAbsolutePath(), provider.getShowDir());
	// Three shows: office.TiVo, secret.TiVo and holiday.mpg.
	assertEquals(3, provider.getShowsCount());
	// A leading "The " moves to the end, so "The Office" is listed as "Office, The".
	Show office = find(provider, "Office, The");
	assertEquals("Pilot", office.getEpisodeTitle());
	assertEquals("KTVU", office.getChannel());
	// Major "2" with minor "1" gives "2-1"; Nova's empty minor gives the major "9" alone.
	assertEquals("2-1", office.getSourceChannel());
	assertEquals(1176667200L, office.getStartTime());
	assertEquals(1800000L, office.getDuration());
	assertTrue(office.isTiVoFile());
	Show nova = find(provider, "Nova");
	assertEquals("Fish & ships.", nova.getDescription());
	assertEquals("9", nova.getSourceChannel());
	assertEquals("MPEG-2", find(provider, "holiday").getFormat());

	// With a wrong MAK Nova's metadata can't be read, so that file is listed under its file name,
	// "secret"; the unprotected office file is unchanged.
	System.setProperty("com.torvatro.mak", "999");
	provider.makChanged();
	assertNull(find(provider, "Nova"));
	assertNotNull(find(provider, "secret"));
	assertNotNull(find(provider, "Office, The"));

	System.clearProperty("com.torvatro.mak");
	// A fresh FileProvider built with no MAK property lists nothing. The MAK is then restored so
	// that later tests see the decrypted titles again.
	assertEquals(0, new FileProvider(provider.factory, dir.getPath()).getShowsAsArray().count());
	System.setProperty("com.torvatro.mak", MAK);
	provider.makChanged();
	assertNotNull(find(provider, "Nova"));

	NSUserDefaults d = NSUserDefaults.standardUserDefaults();
	Object portable = d.objectForKey("PortableDeviceDirectory");
	// Clearing PortableDeviceDirectory still leaves three shows; the old value is put back
	// afterwards for later tests.
	d.setObjectForKey(null, "PortableDeviceDirectory");
	assertEquals(3, new FileProvider(provider.factory, dir.getPath()).getShowsCount());
	d.setObjectForKey(portable, "PortableDeviceDirectory");
    }

    @Test
    public void b_searchesByWordsAndCategory() {
	// Matching ignores case, and each word must match within the category. "OFFICE pilot" matches
	// under All, but under Title it matches nothing, because "pilot" appears only in the episode
	// title.
	provider.setSearchFilterText("OFFICE pilot");
	assertEquals(1, provider.getFilteredShowsAsArray().count());
	provider.setSearchCategoryText(" Title ");
	assertEquals(0, provider.getFilteredShowsAsArray().count());
	provider.setSearchFilterText("ships");
	provider.setSearchCategoryText("Description");
	assertEquals("Nova", ((Show)provider.getFilteredShowsAsArray().objectAtIndex(0)).getTitle());
	provider.setSearchCategoryText("Episode");
	assertEquals(0, provider.getFilteredShowsAsArray().count());
	// Under Channel, "kqed 9" matches Nova's callsign and source channel.
	provider.setSearchFilterText("kqed 9");
	provider.setSearchCategoryText("Channel");
	assertEquals(1, provider.getFilteredShowsAsArray().count());
	provider.setSearchCategoryText("All");
	provider.setSearchFilterText(null);
	assertEquals(3, provider.getFilteredShowsAsArray().count());
	// A null entry in the show list is skipped by the filter; it is removed again so later tests
	// see the real list.
	provider.getShows().add(null);
	assertEquals(3, provider.getFilteredShowsAsArray().count());
	provider.getShows().remove(null);
    }

    @Test
    public void c_renamesAnMpegRecording() {
	Show holiday = find(provider, "holiday");
	// For the .mpg these calls write the hidden properties sidecar, and refreshShows is needed
	// before the new title shows up in the list.
	holiday.writeTitleToMetaData("Beach Day");
	holiday.writeDescriptionToMetaData("Sand and sun.");
	provider.refreshShows();
	Show renamed = find(provider, "Beach Day");
	assertEquals("Sand and sun.", renamed.getDescription());
	// The unchanged 3000 bytes show that only the sidecar was written, not the video.
	assertEquals(3000L, renamed.getSize());
    }

    @Test
    public void d_deletesARecordingWithItsIndexFiles() throws Exception {
	// Index files next to a recording, one hidden, that deleteShow is expected to remove along
	// with it, while other recordings are left alone.
	File index = new File(dir, ".office.index");
	File videoIndex = new File(dir, "office.videoindex");
	index.createNewFile();
	videoIndex.createNewFile();
	Show office = find(provider, "Office, The");
	provider.deleteShow(office);
	assertFalse(new File(dir, "office.TiVo").exists());
	assertFalse(index.exists());
	assertFalse(videoIndex.exists());
	assertNull(find(provider, "Office, The"));
	assertTrue(new File(dir, "secret.TiVo").exists());
    }

    @Test
    public void c_namesFilesFromTitleEpisodeChannelAndTime() {
	Show s = new Show();
	s.setTitle("The A: B/C " + "t".repeat(70));
	s.setEpisodeTitle("e".repeat(100));
	s.setChannel("KQED");
	s.setStartTime(42);
	// Worked example: "The " is dropped, and ':', ' ' and '/' each become '_', giving "A__B_C_".
	// The title is cut to 64 characters (7 + 57 t's), the episode to 96, then the channel and
	// start time follow, all joined by '_' and ending in ".TiVo".
	assertEquals("A__B_C_" + "t".repeat(57) + "_" + "e".repeat(96) + "_KQED_42.TiVo", provider.getFileName(s));
    }

    @Test
    public void e_watchesTheFolderAndAddsFolders() throws Exception {
	// DvrStandIn.record writes into the watched folder, and the test waits up to 8 s for the
	// provider to list "Simpsons, The" without a manual refresh.
	DvrStandIn.record(dir, 3, 2000);
	long end = System.currentTimeMillis() + 8000;
	while (find(provider, "Simpsons, The") == null && System.currentTimeMillis() < end)
	    Thread.sleep(200);
	assertNotNull(find(provider, "Simpsons, The"));

	File other = Files.createTempDirectory("more").toFile();
	// Adding a second folder gives the factory two providers, makes the controller list one whose
	// identity is the folder's absolute path, and appends the path last to the FileProviders
	// default.
	FileProviderFactory.getInstance(controller).addFileInstance(other.getPath());
	assertEquals(2, FileProviderFactory.getInstance(controller).getProviders().size());
	boolean found = false;
	for (Iterator i = controller.getProviders().iterator(); i.hasNext();)
	    found |= ((ShowProvider)i.next()).getIdentity().equals(other.getAbsolutePath());
	assertTrue(found);
	NSArray saved = NSUserDefaults.standardUserDefaults().arrayForKey("FileProviders");
	assertEquals(other.getPath(), saved.objectAtIndex(saved.count() - 1));
    }
}
