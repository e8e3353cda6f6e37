package t3.utils.ssh;

/**
 * An SSH tunnel could not be opened: the SSH server could not be reached, refused the sign-in or
 * refused to forward.
 */
public class TunnelException extends Exception {

	/**
	 * For a failure without an underlying exception, such as a missing host.
	 */
	public TunnelException(String message) {
		super(message);
	}

	public TunnelException(String message, Throwable cause) {
		super(message, cause);
	}
}
