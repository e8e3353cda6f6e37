package app.lens;

/**
 * Signals that some part of the input cannot be turned into a task; the message is the reason
 * shown to the user.
 */
final class ConversionException extends Exception {

	/**
	 * @param message the reason, shown to the user as is.
	 */
	ConversionException(final String message) {
		// No suppression and no stack trace: only the message is used, as the text shown to the
		// user.
		super(message, null, false, false);
	}
}
