/*
 * Builds .TiVo files with DvrStandIn and checks two things about TiVoFile. Its main dumps the
 * header and blocks and copies the video. Its constructor rejects a bad magic number, block size
 * or length. The second test damages one file in steps, so each assertion relies on the damage
 * done before it.
 */
import static org.junit.Assert.*;

import com.torvatro.util.TiVoFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Dumping a .TiVo file and copying its video, and the format errors that TiVoFile rejects. */
public class TiVoFileTest {
    @Test
    public void mainDumpsBlocksAndCopiesTheVideo() throws Exception {
	File f = new File(Files.createTempDirectory("tivo").toFile(), "short-licence.TiVo");
	// With a licence, the public block is stored encrypted under this MAK and the file gets three
	// blocks. The XML check therefore needs main to read the block back with the same MAK, passed
	// as its first argument.
	DvrStandIn.writeTiVoFile(f, DvrStandIn.metadataXml("Frontline", "Money & Power", "Banks under the lens.",
	    1200000000L, 3600000L, "9", "2", "KQED", "EP777", "SH777"), "licence-bytes-xyz".getBytes(), "1234567890", 5000);
	File out = new File(f.getParent(), "video.mpg");
	ByteArrayOutputStream text = new ByteArrayOutputStream();
	PrintStream old = System.out;
	System.setOut(new PrintStream(text, true));
	try {
	    TiVoFile.main(new String[] { "1234567890", f.getPath(), out.getPath() });
	} finally {
	    System.setOut(old);
	}
	String dump = text.toString();
	assertTrue(dump, dump.contains("magic: 0x5469566f"));
	assertTrue(dump.contains("metadata blocks: 3"));
	assertTrue(dump.contains("data: licence-bytes-xyz"));
	assertTrue(dump.contains("<?xml version"));
	byte[] all = Files.readAllBytes(f.toPath());
	byte[] video = Files.readAllBytes(out.toPath());
	assertEquals(5000, video.length);
	// writeTiVoFile puts the video after the last block and runs it to the end of the file, so the
	// copy must equal the file's last 5000 bytes.
	assertArrayEquals(Arrays.copyOfRange(all, all.length - 5000, all.length), video);
    }

    static String error(File f) {
	try {
	    new TiVoFile(f.getPath(), "0000");
	    return null;
	} catch (Exception e) {
	    return e.getMessage();
	}
    }

    @Test
    public void rejectsMalformedFiles() throws Exception {
	File f = DvrStandIn.record(Files.createTempDirectory("tivo").toFile(), 0, 5000L);
	assertNull(error(f));
	RandomAccessFile raf = new RandomAccessFile(f, "rw");
	// The int at offset 20 is the first block's data length, here made far too large. The magic is
	// broken as well, and the magic error is expected first.
	raf.seek(16 + 4);
	raf.writeInt(Integer.MAX_VALUE);
	raf.seek(0);
	raf.writeInt(0x54695600);
	raf.close();
	assertEquals("Magic number mismatch", error(f));
	raf = new RandomAccessFile(f, "rw");
	// A fresh RandomAccessFile starts at 0, so this restores only the magic and leaves the bad
	// length.
	raf.writeInt(0x5469566F);
	raf.close();
	assertEquals("Metadata block size out of range", error(f));
	raf = new RandomAccessFile(f, "rw");
	// Sixteen bytes leave only the header, with none of the blocks it counts.
	raf.setLength(16);
	raf.close();
	assertEquals("File is short", error(f));
    }
}
