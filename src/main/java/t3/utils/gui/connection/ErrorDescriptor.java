package t3.utils.gui.connection;

import app.utils.ThrowableUtils;

/**
 * An error to show: its message, the exception (may be null) and where its context comes from.
 */
public record ErrorDescriptor(String message, Throwable exception, PayloadProvider payloadProvider) {

	/** The message with the exception's detail appended. */
	public String detailedMessage() {
		// Worked out on each call from the message and the exception as they stand.
		return ThrowableUtils.appendErrorDetail(message, exception);
	}
}
