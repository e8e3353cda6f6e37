package app.utils;

/**
 * The text an error is shown with: a prefix, the error's message and the messages of its causes.
 */
public final class ErrorText {

	private ErrorText() {
	}

	public static String describe(String prefix, Throwable error) {
		StringBuilder text = new StringBuilder(prefix == null ? "" : prefix);
		String last = null;
		for (Throwable t = error; t != null; t = t.getCause()) {
			// A throwable without a message is named by its class, for example
			// "NullPointerException".
			String message = t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage();
			// A cause repeating the message just written is skipped; only adjacent repeats are
			// dropped.
			if (!message.equals(last)) {
				if (text.length() > 0) {
					text.append('\n');
				}
				text.append(message);
				last = message;
			}
			// Ends a chain whose cause returns itself, which would otherwise loop forever.
			if (t.getCause() == t) {
				break;
			}
		}
		return text.toString();
	}
}
