/**
 * A TXT record that parses its raw data itself: length-prefixed "key=value" strings,
 * keys compared ignoring case.
 */
public class FixedTXTRecord extends com.apple.dnssd.TXTRecord {

    public FixedTXTRecord( byte[] data ) {
	super( data );
    }

    /**
     * The value of key, or null when it is absent.
     */
    public String getValueAsString( String key ) {
	byte[] data = getRawBytes();
	int i = 0;
	while (i < data.length) {
	    // Each entry is one length byte (0 to 255, hence & 0xff) followed by that many bytes.
	    int len = data[i] & 0xff;
	    // A truncated last entry ends the scan instead of reading past the end.
	    if (i + 1 + len > data.length) break;
	    String entry = new String( data, i + 1, len, java.nio.charset.StandardCharsets.UTF_8 );
	    int eq = entry.indexOf( '=' );
	    // Only the first matching entry counts. A key with no '=' gives "" rather than null.
	    String k = (eq < 0) ? entry : entry.substring( 0, eq );
	    if (k.equalsIgnoreCase( key ))
		return (eq < 0) ? "" : entry.substring( eq + 1 );
	    i += 1 + len;
	}
	return null;
    }
}
