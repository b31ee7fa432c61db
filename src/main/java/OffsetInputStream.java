import java.io.IOException;
import java.io.InputStream;

/**
 * A stream that starts at offset within a file of offset + length bytes.
 */
public class OffsetInputStream extends InputStream {
    private long offset;
    private long length;
    private InputStream in;

    /**
     * Reads go straight to in, skipping nothing and not stopping at length, so in must already
     * stand at offset.
     */
    public OffsetInputStream( long offset, long length, InputStream in ) {
	this.offset = offset;
	this.length = length;
	this.in = in;
    }

    public long getOffset() {
	return offset;
    }

    /**
     * The size of the whole file.
     */
    public long getSize() {
	// For example, offset 1000 and length 500 give 1500.
	return offset + length;
    }

    public int read() throws IOException {
	return in.read();
    }

    public int read( byte[] b, int off, int len ) throws IOException {
	return in.read( b, off, len );
    }

    public void close() throws IOException {
	in.close();
    }
}
