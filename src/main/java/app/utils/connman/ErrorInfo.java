/*
 * Immutable value that bundles an error's title and message with a ConnectionDescriptor and an
 * AuthMode. All four are fixed in the constructor and only read afterwards.
 */
package app.utils.connman;

public class ErrorInfo {
	private final String title;
	private final String message;
	private final ConnectionDescriptor category;
	private final AuthMode cause;

	public ErrorInfo(String title, String message, ConnectionDescriptor category, AuthMode cause) {
		this.title = title;
		this.message = message;
		this.category = category;
		this.cause = cause;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ConnectionDescriptor getCategory() {
		return category;
	}

	public AuthMode getCause() {
		return cause;
	}
}
