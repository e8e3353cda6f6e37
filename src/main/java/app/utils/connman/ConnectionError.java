package app.utils.connman;

/**
 * A failure to open a connection: the message is what the progress dialog shows the user.
 */
public class ConnectionError extends Exception {

	public ConnectionError(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, while the user only ever sees the message.
	 */
	public ConnectionError(String message, Throwable cause) {
		super(message, cause);
	}
}
