package app.utils.connman;

/**
 * A failed connection attempt as the error text of {@link ConnectionErrors} reads it: the message
 * taken from the error and its causes, the settings of the connection, and the error itself.
 */
class ErrorContext {

	private final String message;
	private final ConnectionSettings settings;
	private final Throwable exception;

	/**
	 * The values are kept as passed, with no check for null.
	 */
	ErrorContext(String message, ConnectionSettings settings, Throwable exception) {
		this.message = message;
		this.settings = settings;
		this.exception = exception;
	}

	String getMessage() {
		return message;
	}

	ConnectionSettings getSettings() {
		return settings;
	}

	Throwable getException() {
		return exception;
	}
}
