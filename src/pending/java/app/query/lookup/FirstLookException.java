package app.query.lookup;

/**
 * Checked exception carrying why the first look stopped; the no-argument form reports a closed
 * connection.
 */
public class FirstLookException extends Exception{

	private final EditorView reason;

	public FirstLookException() {
		this(EditorView.CONNECTION_CLOSED);
	}

	public FirstLookException(EditorView reason) {
		super("The first look was stopped");
		this.reason = reason;
	}

	public EditorView getReason() {
		return reason;
	}
}
