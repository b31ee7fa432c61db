/*
 * Discovers devices over DNS-SD and turns each one into a CalypsoProvider in three asynchronous
 * steps. A browse reports a service, a resolve yields its host, port and TXT record, and an
 * A-record query yields its IPv4 address. Each callback finds the tracking ZeroConfService in the
 * shared services list by the handle of the operation it started, stores the result and starts the
 * next step. When the address arrives, an entry whose TSN value matches another entry is merged
 * into that entry and dropped; otherwise a provider is built and handed to the controller. The
 * lookup and update methods are synchronized on the factory.
 */
import com.torvatro.util.Debug;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CalypsoFactory implements ProviderFactory, com.apple.dnssd.BrowseListener, com.apple.dnssd.ResolveListener, com.apple.dnssd.QueryListener {
    
    private static final String PathKey = "path";
    private static final String ProtocolKey = "protocol";
    private static final String TSNKey = "TSN";
    private static CalypsoFactory theInstance = null;
    
    /**
     * Creates the instance on the first call; later calls return it and ignore spc.
     */
    public static synchronized CalypsoFactory getInstance( ShowProviderController spc ) {
	if (theInstance == null)
	    return theInstance = new CalypsoFactory( spc );
	else
	    return theInstance;
    }
    
    /**
     * Holds every ZeroConfService the browser has reported, in discovery order; an entry is
     * removed only when it is merged into another by identity.
     */
    private List services = new Vector(5);
    private ShowProviderController controller = null;
    
    public CalypsoFactory( ShowProviderController spc ) {
	controller = spc;
	
	Debug.println( 2, "CalypsoFactory(): Starting to browse for _tivo-videos._tcp" );

	try {
	    com.apple.dnssd.DNSSD.browse("_tivo-videos._tcp", this);
        } catch (com.apple.dnssd.DNSSDException e) {
	    Debug.println( 1, "CalypsoFactory(): can't instantiate browser" );
        }	    	
    }
    
    /**
     * Copies only the entries whose address step built a provider, so services still resolving, or
     * lacking a TSN value, are left out.
     */
    public List getProviders() {
	List result = new Vector(services.size());
	Iterator i = services.iterator();
	while (i.hasNext()) {
	    ZeroConfService z = (ZeroConfService)i.next();
	    if (z.resolved) {
		result.add(z.provider);
	    }
	}
	return result;
    }
    
    /**
     * Tracks one discovered service through resolve and query; resolver and query hold the handle
     * of the pending operation and are nulled when that step finishes, which lets canUpdate tell
     * an idle entry from a busy one.
     */
    private class ZeroConfService {

	public String serviceName;
	public String regType;
	public String domain;
	
	public String fullName;
	public String hostName;
	public int port;
	public FixedTXTRecord txt;
	public int ttl;
	public InetAddress addr;
	public String protocol;
	public String path;
	public String identity;
	
	public com.apple.dnssd.DNSSDService resolver;
	public com.apple.dnssd.DNSSDService query;
	
	public boolean resolved = false;
	
	public CalypsoProvider provider;
	
	public ZeroConfService( String _serviceName, String _regType, String _domain ) {
	    serviceName = _serviceName;
	    regType = _regType;
	    domain = _domain;
	}
    };
    
    private synchronized ZeroConfService find( String serviceName, String regType, String domain ) {
	Iterator i = services.iterator();
	while (i.hasNext()) {
	    ZeroConfService z = (ZeroConfService)i.next();
	    if (z.serviceName == serviceName)
	    if (z.regType == regType)
	    if (z.domain == domain)
		return z;
	}
	return null;
    }
    
    private synchronized ZeroConfService findByResolver( com.apple.dnssd.DNSSDService resolver ) {
	Iterator i = services.iterator();
	while (i.hasNext()) {
	    ZeroConfService z = (ZeroConfService)i.next();
	    if (z.resolver == resolver)
		return z;
	}
	return null;
    }
    
    private synchronized ZeroConfService findByQuery( com.apple.dnssd.DNSSDService query ) {
	Iterator i = services.iterator();
	while (i.hasNext()) {
	    ZeroConfService z = (ZeroConfService)i.next();
	    if (z.query == query)
		return z;
	}
	return null;
    }
    
    /**
     * Registers a newly seen service and approves it; an existing entry is approved only when no
     * resolve or query is in flight, so a rediscovered entry that has finished every step is
     * resolved again.
     */
    public synchronized boolean canUpdate( String serviceName, String regType, String domain ) {
	ZeroConfService z = find( serviceName, regType, domain );
	if (z == null) {
	    services.add(new ZeroConfService( serviceName, regType, domain ));
	    return true;
	} else return ((z.resolver == null) && (z.query == null));
    }
    
    /**
     * Resolution starts before the entry is looked up; the entry is normally present because
     * serviceFound calls canUpdate first, and canUpdate adds it.
     */
    public synchronized void update( String serviceName, String regType, String domain, int ifIndex ) {
	com.apple.dnssd.DNSSDService resolver = null;
	try {
	    resolver = com.apple.dnssd.DNSSD.resolve(0, ifIndex, serviceName, regType, domain, this );
        } catch (com.apple.dnssd.DNSSDException e) {
	    Debug.println( 1, "CalypsoFactory(): can't instantiate resolver" );
        }
	ZeroConfService z = find( serviceName, regType, domain );
	if (z == null) {
	    Debug.println( 2, "ZeroConfService.update(): can't update service "+serviceName );
	    return;
	}
	z.resolver = resolver;
    }
    
    public synchronized boolean canUpdate( com.apple.dnssd.DNSSDService resolver ) {
	ZeroConfService z = findByResolver( resolver );
	if (z == null) {
	    Debug.println( 2, "ZeroConfService.canUpdate(): can't find service for resolver "+resolver );
	    return false;
	} else return true;
    }
    
    /**
     * Second step: records what the resolve returned, clears resolver so the entry no longer
     * matches resolver callbacks, and stores the handle of an A-record query on the resolved host
     * name so the answer can find this entry.
     */
    public synchronized void update( com.apple.dnssd.DNSSDService resolver, String fullName, String hostName, int port, com.apple.dnssd.TXTRecord txtRecord, int ifIndex ) {
	com.apple.dnssd.DNSSDService query = null;
	try {
	    // A record (type 1), Internet class (1)
	    query = com.apple.dnssd.DNSSD.queryRecord(0, ifIndex, hostName, 1, 1, this);
        } catch (com.apple.dnssd.DNSSDException e) {
	    Debug.println( 1, "CalypsoFactory(): can't instantiate query" );
        }
	ZeroConfService z = findByResolver( resolver );
	if (z == null) {
	    Debug.println( 2, "ZeroConfService.update(): can't find service for resolver  "+resolver );
	    return;
	} 
	z.resolver = null;
	z.fullName = fullName;
	z.hostName = hostName;
	z.port = port;
	z.txt = new FixedTXTRecord( txtRecord.getRawBytes() );
	z.query = query;
    }
    
    public synchronized void update( com.apple.dnssd.DNSSDService query, InetAddress addr ) {
	ZeroConfService z = findByQuery( query );
	if (z == null) {
	    Debug.println( 2, "ZeroConfService.update(): can't find service for query  "+query );
	    return;
	}
	// A null identity matches no other entry, since the check below needs a non-null identity on
	// the other entry and equals(null) is false.
	z.identity = z.txt.getValueAsString( TSNKey );
	
	for (int i = 0; i < services.size(); i++) {
	    ZeroConfService zcs = (ZeroConfService)services.get(i);
	    if (z == zcs) continue;
	    
	    // The same device was announced under two entries: the other entry takes this answer's
	    // address, protocol, path, port and name, and this entry is removed without building a
	    // provider.
	    if ((zcs.identity != null) && zcs.identity.equals( z.identity )) {
		zcs.addr = addr;
		zcs.protocol = z.txt.getValueAsString( ProtocolKey );
		zcs.path = z.txt.getValueAsString( PathKey );
		zcs.port =  z.port;
		zcs.serviceName =  z.serviceName;
		
		// delete this
		services.remove( z );
		return;
	    }
	}
	
	z.query = null;
	z.addr = addr;
	z.protocol = z.txt.getValueAsString( ProtocolKey );
	z.path = z.txt.getValueAsString( PathKey );
	
	// Without a TSN value no provider is built and resolved stays false, so getProviders never
	// lists this entry.
	if (z.identity == null) return;	
	
	try {
	    // If the provider constructor throws, resolved stays false and the exception is only
	    // logged.
	    z.provider = new CalypsoProvider( this, z.addr, z.port, z.protocol, z.path, z.serviceName, z.identity );
	    z.resolved = true;
		
	    controller.addProvider( z.provider );
        } catch (Exception e) {
	    Debug.println( 2, "ZeroConfService.update(): caught exception: "+e.getMessage() );
        }
    }

    public void delete( String serviceName, String regType, String domain ) {
    }
    
    public void serviceFound(com.apple.dnssd.DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
	Debug.println( 2, "Found a service:" );
	Debug.println( 2, "    name: "+serviceName );
	Debug.println( 2, "    type: "+regType );
	Debug.println( 2, "  domain: "+domain );

	try {
	    // Only a new or idle entry starts a resolve, so repeated announcements during resolution
	    // do not start duplicate resolves.
	    if (canUpdate( serviceName, regType, domain )) {
		update( serviceName, regType, domain, ifIndex );
	    }
        } catch (Exception e) {
	    Debug.println( 1, "ShowProviderController.serviceFound(): "+e.getMessage() );
        }
    }

    public void serviceResolved(com.apple.dnssd.DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, com.apple.dnssd.TXTRecord txtRecord) {
	FixedTXTRecord txt = new FixedTXTRecord( txtRecord.getRawBytes() );
	Debug.println( 2, "Resolved a service:" );
	Debug.println( 2, "    name: "+fullName );
	Debug.println( 2, "    host: "+hostName );
	Debug.println( 2, "    port: "+port );
	Debug.println( 2, "    path: "+txt.getValueAsString( PathKey ) );
	Debug.println( 2, "   proto: "+txt.getValueAsString( ProtocolKey ) );
	Debug.println( 3, "     txt: "+new String(txt.getRawBytes()) );

	try {
	    // The resolver is stopped on every path, so only its first result is used; a resolver
	    // matching no entry is stopped and ignored.
	    if (canUpdate( resolver )) {
		resolver.stop();
		update( resolver, fullName, hostName, port, txt, ifIndex );
	    } else {
		resolver.stop();
	    }
        } catch (Exception e) {
	    resolver.stop();
	    Debug.println( 1, "Service failed to resolve.  "+e.getMessage() );
        }
    }

    public void queryAnswered(com.apple.dnssd.DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
	    Debug.println(2, "Got a query answer:");
	    Debug.println(2, "    name: " + fullName);
	    Debug.println(2, "    type: " + rrtype);
	    Debug.println(2, "   class: " + rrclass);
	    Debug.println(2, "     ttl: " + ttl);

        // only A records (type 1) carry an address
        if (rrtype != 1) {
            Debug.println(2, "    data: " + new String(rdata));
            query.stop();
        } else {
            try {
        	// getByAddress accepts 4 or 16 bytes and throws UnknownHostException for any other
        	// length, in which case the raw bytes are dumped to the debug log.
        	InetAddress address = InetAddress.getByAddress(rdata);
        	Debug.println(2, " addrlen: " + rdata.length);
                Debug.println(2, "    addr: " + address);
                update( query, address );
            } catch (UnknownHostException e) {
		Debug.print(1, "CalypsoFactory.queryAnswered: Address parse failed; len=" + rdata.length + " bytes=");
		for (int i=0; i<rdata.length; i++) {
		    Debug.print(1, Integer.toString(rdata[i]) + ", ");
		}
            } catch (Exception e) {
		Debug.println(1,"CalypsoFactory.queryAnswered: exception ",e);
	    } finally {
                // The query is stopped after the first A answer whatever the outcome, so each
                // service gets one address; update runs before this because it finds the entry by
                // this handle.
                query.stop();
            }
        }
    }

    /**
     * Lost services are only logged; their entries and providers remain.
     */
    public void serviceLost(com.apple.dnssd.DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
	Debug.println( 2, "Lost a service:" );
	Debug.println( 2, "    name: "+serviceName );
	Debug.println( 2, "    type: "+regType );
	Debug.println( 2, "  domain: "+domain );
    }

    public void operationFailed(com.apple.dnssd.DNSSDService service, int errorCode) {
	Debug.println( 1, "DNSSD operation failed.  "+errorCode );
    }
}
