/*
 * Stand-in for a TiVo DVR (a device, not rebuilt here), on 127.0.0.1.  Its recorder writes
 * DVR-style .TiVo recordings: a 16-byte header, a plain public metadata block, a private block
 * and about 1.1 MB of video, in the layout that com.torvatro.util.TiVoFile reads.  Its server
 * answers TiVoConnect QueryServer and QueryContainer over HTTPS (a self-signed key made at
 * start with the JDK's keytool; HTTP Basic login "tivo" with the MAK), serves each recording
 * at its Content Url with Range support, and registers _tivo-videos._tcp with JmDNS.
 *
 *   java DvrStandIn folder MAK [recordings to make when the folder has none] [bytes per second]
 */
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torvatro.util.Debug;
import com.torvatro.util.Decrypter;
import com.torvatro.util.MetaData;
import com.torvatro.util.TiVoFile;
import com.torvatro.util.URLEscaper;
import com.torvatro.util.URLUnescaper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DvrStandIn implements HttpHandler {
    public static final long VideoBytes = 1100 * 1024;
    public static final String Type = "_tivo-videos._tcp.local.";
    public static final String Path = "/TiVoConnect?Command=QueryContainer&Container=%2FNowPlaying";
    /**
     * Every QueryServer reply in this stub reports this fixed version, whereas a real DVR reports
     * the software it runs.
     */
    public static final String Version = "9.3-01-2-649";

    public File dir;
    public String mak;
    public String tsn;
    public String name;
    public volatile long bytesPerSecond;
    public int port;
    private HttpsServer server;
    private JmDNS jmdns;

    /**
     * Makes the recordings when the folder has none, then serves and registers them.
     */
    public DvrStandIn( File dir, String mak, int recordings, long bytesPerSecond ) throws Exception {
	this.dir = dir;
	this.mak = mak;
	this.bytesPerSecond = bytesPerSecond;
	dir.mkdirs();
	if (recordings().length == 0)
	    for (int i = 0; i < recordings; i++)
		record( dir, i, VideoBytes );
	// This stub draws a new random TSN at each start, so it looks like a different device on every
	// run; a real DVR keeps one TSN.
	tsn = "652" + String.format( "%012d", new Random().nextLong() & 0xffffffffffL );
	name = "Now Playing on DVR " + tsn.substring( 11 );

	server = HttpsServer.create( new InetSocketAddress( InetAddress.getByName( "127.0.0.1" ), 0 ), 0 );
	server.setHttpsConfigurator( new HttpsConfigurator( sslContext() ) );
	// This stub checks HTTP Basic credentials, whereas a real TiVo asks for HTTP Digest
	// authentication with the user tivo and the MAK.
	server.createContext( "/", this ).setAuthenticator( new BasicAuthenticator( "TiVo DVR" ) {
		public boolean checkCredentials( String user, String password ) {
		    return "tivo".equals( user ) && DvrStandIn.this.mak.equals( password );
		}
	    } );
	server.setExecutor( Executors.newCachedThreadPool() );
	server.start();
	port = server.getAddress().getPort();

	Hashtable txt = new Hashtable();
	txt.put( "protocol", "https" );
	txt.put( "path", Path );
	txt.put( "TSN", tsn );
	jmdns = JmDNS.create( InetAddress.getByName( System.getProperty( "dnssd.address", "127.0.0.1" ) ), "dvr-" + tsn );
	jmdns.registerService( ServiceInfo.create( Type, name, port, 0, 0, txt ) );
    }

    /**
     * A key pair made now with the JDK's keytool, in a throwaway PKCS12 store.
     */
    private static SSLContext sslContext() throws Exception {
	File store = File.createTempFile( "dvr", ".p12" );
	store.delete();
	char[] password = Long.toHexString( new Random().nextLong() ).toCharArray();
	Process p = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
	    "-alias", "dvr", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-dname", "CN=127.0.0.1",
	    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String( password ) )
	    .redirectErrorStream( true ).start();
	p.getInputStream().readAllBytes();
	if (p.waitFor() != 0)
	    throw new IOException( "keytool failed" );
	KeyStore ks = KeyStore.getInstance( "PKCS12" );
	FileInputStream in = new FileInputStream( store );
	ks.load( in, password );
	in.close();
	store.delete();
	KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
	kmf.init( ks, password );
	SSLContext sc = SSLContext.getInstance( "TLS" );
	sc.init( kmf.getKeyManagers(), null, null );
	return sc;
    }

    public void stop() throws IOException {
	jmdns.unregisterAllServices();
	jmdns.close();
	server.stop( 0 );
    }

    /**
     * The .TiVo files in the folder, in name order.
     */
    private File[] recordings() {
	File[] files = dir.listFiles( (d, n) -> n.endsWith( ".TiVo" ) );
	if (files == null) return new File[0];
	Arrays.sort( files );
	return files;
    }

    private static Hashtable parameters( String query ) {
	Hashtable h = new Hashtable();
	if (query != null) {
	    String[] pairs = query.split( "&" );
	    for (int i = 0; i < pairs.length; i++) {
		int eq = pairs[i].indexOf( '=' );
		if (eq > 0)
		    h.put( pairs[i].substring( 0, eq ), URLUnescaper.unescape( pairs[i].substring( eq + 1 ) ) );
	    }
	}
	return h;
    }

    public void handle( HttpExchange x ) throws IOException {
	try {
	    String path = x.getRequestURI().getRawPath();
	    Hashtable p = parameters( x.getRequestURI().getRawQuery() );
	    if (path.equals( "/TiVoConnect" ) && "QueryServer".equals( p.get( "Command" ) )) {
		reply( x, "<TiVoServer><Version>" + Version + "</Version><InternalName>DVR</InternalName>"
		       + "<Organization>TiVo, Inc.</Organization></TiVoServer>" );
	    } else if (path.equals( "/TiVoConnect" ) && "QueryContainer".equals( p.get( "Command" ) )) {
		reply( x, queryContainer( p, "https://" + x.getRequestHeaders().getFirst( "Host" ) ) );
	    } else if (path.startsWith( "/download/" )) {
		download( x, new File( dir, URLUnescaper.unescapeWithoutPlusToSpace( path.substring( 10 ) ) ) );
	    } else {
		x.sendResponseHeaders( 404, -1 );
	    }
	} catch (IOException e) {
	    Debug.println( 2, "DvrStandIn: " + e ); // mostly a client that went away
	} catch (Exception e) {
	    Debug.println( 1, "DvrStandIn: ", e );
	    x.sendResponseHeaders( 500, -1 );
	} finally {
	    x.close();
	}
    }

    private void reply( HttpExchange x, String xml ) throws IOException {
	byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml).getBytes( "UTF-8" );
	x.getResponseHeaders().set( "Content-Type", "text/xml" );
	x.sendResponseHeaders( 200, body.length );
	x.getResponseBody().write( body );
    }

    private static void element( StringBuffer sb, String name, Object value ) {
	sb.append( '<' ).append( name ).append( '>' ).append( escape( String.valueOf( value ) ) )
	    .append( "</" ).append( name ).append( '>' );
    }

    /**
     * Now Playing, newest first: ItemCount items from just after AnchorItem, plus AnchorOffset.
     */
    private String queryContainer( Hashtable p, String base ) throws Exception {
	File[] files = recordings();
	Vector items = new Vector();
	for (int i = 0; i < files.length; i++) {
	    MetaData md = new TiVoFile( files[i].getPath(), mak ).getMetaData();
	    // In this stub the Content Url points back at the same HTTPS server, whereas a real DVR
	    // gives download links over plain HTTP on port 80.
	    items.add( new Object[] { md, base + "/download/" + URLEscaper.escape( files[i].getName() )
				      + "?Container=%2FNowPlaying&id=" + md.getProgramId(), files[i],
				      Long.valueOf( md.getStartTime() ) } );
	}
	Collections.sort( items, (a, b) -> ((Long)((Object[])b)[3]).compareTo( (Long)((Object[])a)[3] ) );
	int start = 0;
	for (int i = 0; i < items.size(); i++)
	    if (((Object[])items.get( i ))[1].equals( p.get( "AnchorItem" ) ))
		start = i + 1;
	start = Math.max( 0, start + Integer.parseInt( (String)p.getOrDefault( "AnchorOffset", "0" ) ) );
	int end = Math.min( items.size(), start + Integer.parseInt( (String)p.getOrDefault( "ItemCount", "50" ) ) );
	long changed = 0;
	for (int i = 0; i < files.length; i++)
	    changed = Math.max( changed, files[i].lastModified() / 1000 );

	StringBuffer sb = new StringBuffer( "<TiVoContainer><Details>" );
	element( sb, "Title", "Now Playing" );
	element( sb, "ContentType", "x-tivo-container/tivo-videos" );
	element( sb, "SourceFormat", "x-tivo-container/tivo-dvr" );
	element( sb, "LastChangeDate", "0x" + Long.toHexString( changed ).toUpperCase() );
	element( sb, "TotalItems", Integer.valueOf( items.size() ) );
	sb.append( "</Details>" );
	element( sb, "ItemStart", Integer.valueOf( start ) );
	element( sb, "ItemCount", Integer.valueOf( Math.max( 0, end - start ) ) );
	for (int i = start; i < end; i++) {
	    Object[] item = (Object[])items.get( i );
	    MetaData md = (MetaData)item[0];
	    sb.append( "<Item><Details>" );
	    element( sb, "Title", md.getTitle() );
	    element( sb, "ContentType", md.getContentType() );
	    element( sb, "SourceFormat", md.getFormat() );
	    element( sb, "SourceSize", Long.valueOf( ((File)item[2]).length() ) );
	    element( sb, "Duration", Long.valueOf( md.getDuration() ) );
	    element( sb, "CaptureDate", "0x" + Long.toHexString( md.getStartTime() ).toUpperCase() );
	    element( sb, "EpisodeTitle", md.getEpisodeTitle() );
	    element( sb, "Description", md.getDescription() );
	    element( sb, "SourceChannel", md.getSourceChannel() );
	    element( sb, "SourceStation", md.getSourceStation() );
	    element( sb, "ProgramId", md.getProgramId() );
	    element( sb, "SeriesId", md.getSeriesId() );
	    sb.append( "</Details><Links><Content>" );
	    element( sb, "Url", item[1] );
	    element( sb, "ContentType", "video/x-tivo-mpeg" );
	    sb.append( "</Content><CustomIcon>" );
	    element( sb, "Url", "urn:tivo:image:save-until-i-delete-recording" );
	    element( sb, "ContentType", "image/*" );
	    sb.append( "</CustomIcon></Links></Item>" );
	}
	return sb.append( "</TiVoContainer>" ).toString();
    }

    /**
     * The file, from the offset of a "Range: bytes=N-" request, at most bytesPerSecond.
     */
    private void download( HttpExchange x, File file ) throws Exception {
	if (!file.isFile()) {
	    x.sendResponseHeaders( 404, -1 );
	    return;
	}
	long total = file.length();
	long offset = 0;
	String range = x.getRequestHeaders().getFirst( "Range" );
	if (range != null && range.startsWith( "bytes=" ))
	    offset = Long.parseLong( range.substring( 6, range.indexOf( '-' ) ) );
	if (offset >= total && offset > 0) {
	    x.sendResponseHeaders( 416, -1 );
	    return;
	}
	x.getResponseHeaders().set( "Content-Type", "video/x-tivo-mpeg" );
	if (range != null) {
	    x.getResponseHeaders().set( "Content-Range", "bytes " + offset + "-" + (total - 1) + "/" + total );
	    x.sendResponseHeaders( 206, total - offset );
	} else {
	    x.sendResponseHeaders( 200, total );
	}
	RandomAccessFile in = new RandomAccessFile( file, "r" );
	try {
	    in.seek( offset );
	    OutputStream out = x.getResponseBody();
	    byte[] buf = new byte[(bytesPerSecond > 0) ? (int)Math.max( 1, Math.min( 0x8000, bytesPerSecond / 10 ) ) : 0x10000];
	    long began = System.currentTimeMillis(), sent = 0;
	    int n;
	    while ((n = in.read( buf )) > 0) {
		out.write( buf, 0, n );
		sent += n;
		if (bytesPerSecond > 0) {
		    long due = began + sent * 1000 / bytesPerSecond;
		    long now = System.currentTimeMillis();
		    if (due > now) Thread.sleep( due - now );
		}
	    }
	} finally {
	    in.close();
	}
    }

    public static void main( String[] args ) throws Exception {
	if (args.length < 2) {
	    System.err.println( "usage: java DvrStandIn folder MAK [recordings] [bytes per second]" );
	    System.exit( 2 );
	}
	DvrStandIn dvr = new DvrStandIn( new File( args[0] ), args[1],
					 (args.length > 2) ? Integer.parseInt( args[2] ) : 35,
					 (args.length > 3) ? Long.parseLong( args[3] ) : 0 );
	System.out.println( dvr.name + " (TSN " + dvr.tsn + ") serves " + dvr.recordings().length
			    + " recordings from " + dvr.dir + " at https://127.0.0.1:" + dvr.port + Path );
	Thread.currentThread().join();
    }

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
		byte[] data = blocks[i].clone();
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
	    // In this stub the video is pseudo-random bytes from a generator seeded with the file
	    // name's hash. It is not an MPEG stream and is never encrypted, whereas a real DVR's video
	    // is encrypted under its MAK.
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
