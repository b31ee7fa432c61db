/*
 * Stand-in for a TiVo DVR (a device, not rebuilt here).  This part is its recorder: it writes
 * DVR-style .TiVo recordings, a 16-byte header, a plain public metadata block, a private block
 * and about 1.1 MB of video, in the layout that com.torvatro.util.TiVoFile reads.
 */
import com.torvatro.util.Decrypter;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Random;

public class DvrStandIn {
    public static final long VideoBytes = 1100 * 1024;

    private static final String[] Titles = { "The Office", "Nova", "Mythbusters", "The Simpsons",
	"Good Eats", "Nature", "Jeopardy!", "Frontline", "House", "Top Gear", "Lost" };
    private static final String[] Episodes = { "Pilot", "The Return", "Deep Water", "Homecoming",
	"Old Friends", "Fire & Ice", "Night Shift" };
    private static final String[] Descriptions = { "A new job begins.", "The team goes north.",
	"An experiment goes wrong.", "Secrets come out at dinner.", "A storm cuts the town off." };
    private static final String[][] Channels = { { "2", "1", "KTVU" }, { "4", "", "KRON" },
	{ "9", "2", "KQED" }, { "702", "", "DSCHD" }, { "11", "1", "KNTV" } };

    private static String escape( String s ) {
	return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
    }

    /**
     * The public block's XML for one recording; startTime in seconds since 1970, duration in ms.
     */
    public static String metadataXml( String title, String episodeTitle, String description,
				      long startTime, long duration, String major, String minor,
				      String callsign, String programId, String seriesId ) {
	return new StringBuffer()
	    .append( "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<TvBusEnvelope>\n" )
	    .append( "<recordingQuality>HIGH</recordingQuality>\n<showing>\n<program>\n" )
	    .append( "<title>" ).append( escape(title) ).append( "</title>\n" )
	    .append( "<episodeTitle>" ).append( escape(episodeTitle) ).append( "</episodeTitle>\n" )
	    .append( "<description>" ).append( escape(description) ).append( "</description>\n" )
	    .append( "<uniqueId>" ).append( programId ).append( "</uniqueId>\n" )
	    .append( "<series><uniqueId>" ).append( seriesId ).append( "</uniqueId></series>\n" )
	    .append( "</program>\n<time>" ).append( Instant.ofEpochSecond(startTime) ).append( "</time>\n" )
	    .append( "<duration>" ).append( Duration.ofMillis(duration) ).append( "</duration>\n" )
	    .append( "<channel><displayMajorNumber>" ).append( major )
	    .append( "</displayMajorNumber><displayMinorNumber>" ).append( minor )
	    .append( "</displayMinorNumber><callsign>" ).append( callsign )
	    .append( "</callsign></channel>\n</showing>\n</TvBusEnvelope>\n" )
	    .toString();
    }

    /**
     * Writes a .TiVo file: the public block, a private block, and videoBytes of video.  With a
     * licence the public block is stored encrypted under it and the MAK, and a licence block
     * follows.
     */
    public static void writeTiVoFile( File file, String publicXml, byte[] licence, String mak,
				      long videoBytes ) throws IOException {
	Random random = new Random( file.getName().hashCode() );
	byte[] secret = new byte[96];
	random.nextBytes( secret );
	byte[][] blocks = { publicXml.getBytes("UTF-8"), secret, licence };
	int count = (licence == null) ? 2 : 3;
	int videoOffset = 16;
	for (int i = 0; i < count; i++)
	    videoOffset += 12 + (blocks[i].length + 3) / 4 * 4;

	DataOutputStream out = new DataOutputStream( new BufferedOutputStream( new FileOutputStream( file ) ) );
	try {
	    out.writeInt( 0x5469566F );
	    out.writeShort( 4 );
	    out.writeShort( 0 );
	    out.writeShort( 0 );
	    out.writeInt( videoOffset );
	    out.writeShort( count );
	    long position = 16;
	    for (int i = 0; i < count; i++) {
		byte[] data = (byte[])blocks[i].clone();
		int next = 12 + (data.length + 3) / 4 * 4;
		boolean encrypted = (i == 1) || (i == 0 && licence != null);
		if (i == 0 && licence != null)
		    new Decrypter( licence, mak ).decryptMetadata( data, position + 12 );
		out.writeInt( next );
		out.writeInt( data.length );
		out.writeShort( i + 1 );
		out.writeShort( encrypted ? 1 : 0 );
		out.write( data );
		out.write( new byte[next - 12 - data.length] );
		position += next;
	    }
	    byte[] buf = new byte[0x10000];
	    for (long left = videoBytes; left > 0; left -= buf.length) {
		random.nextBytes( buf );
		out.write( buf, 0, (int)Math.min( left, buf.length ) );
	    }
	} finally {
	    out.close();
	}
    }

    /**
     * Makes recording number i in dir, with a title, episode, channel and time of its own.
     */
    public static File record( File dir, int i, long videoBytes ) throws IOException {
	String[] channel = Channels[i % Channels.length];
	long start = 1176667200L + i * 3600L * 7;
	String programId = "EP" + (100000 + i * 37) + "0" + (i % 10);
	File file = new File( dir, programId + ".TiVo" );
	writeTiVoFile( file,
		       metadataXml( Titles[i % Titles.length], Episodes[i % Episodes.length] + " (" + (i + 1) + ")",
				    Descriptions[i % Descriptions.length], start, (30 + 30 * (i % 3)) * 60000L,
				    channel[0], channel[1], channel[2], programId,
				    "SH" + (100000 + (i % Titles.length) * 37) ),
		       null, null, videoBytes );
	return file;
    }
}
