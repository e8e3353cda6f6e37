package app.utils;

/**
 * An error split into a one-line summary (the message) and the details shown below it.
 */
public class ErrorInfo {

	private final String message;
	private final String details;

	public ErrorInfo(String message, String details) {
		// Null parts become empty, so toString and the getters never return null.
		this.message = message == null ? "" : message;
		this.details = details == null ? "" : details;
	}

	public String getMessage() {
		return message;
	}

	/** The summary line of the error: its message. */
	public String getSummary() {
		return getMessage();
	}

	public String getDetails() {
		return details;
	}

	@Override
	public String toString() {
		// A blank line separates summary and details; with no details only the message is shown.
		return details.isEmpty() ? message : message + "\n\n" + details;
	}
}
