/**
 * Why a transfer could not start: 1 not found, 2 server busy, 3 unavailable,
 * 4 failed after a good reply, 5 unknown.
 */
public class TransferException extends Exception {
    /**
     * One of the codes 1 to 5 listed above.
     */
    public int reason;

    public TransferException( int reason, String message ) {
	super( message );
	this.reason = reason;
    }
}
