/*
 * Supplies stored credentials for HTTP authentication, looked up by the numeric address text of
 * the requesting host.
 */
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Hashtable;

class CalypsoAuthenticator extends Authenticator {
    Hashtable hash = new Hashtable();

    public void addAuthentication( String addr, String username,
				   String password )
    {
	hash.put( addr, new StringBuffer().append(username)
				    .append(":")
				    .append(password)
				    .toString() );
    }

    protected PasswordAuthentication getPasswordAuthentication() {
	String auth = (String)hash.get( getRequestingSite().getHostAddress() );
	if (auth == null) {
	    return null;
	}
	// The value is split at the first colon, so a password may itself contain colons.
	int i = auth.indexOf(':');
	return new PasswordAuthentication(
		auth.substring( 0, i ),
		auth.substring( i + 1 ).toCharArray() );
    }
}
