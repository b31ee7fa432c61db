/*
 * Host name check that accepts every host name for every session.
 */
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class CalypsoHostnameVerifier implements HostnameVerifier {
    public boolean verify( String hostname, SSLSession session ) {
	return true;
    }
}
