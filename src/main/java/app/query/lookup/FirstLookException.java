/*
 * Checked exception carrying the StopReason for a stopped first look; the no-argument form reports
 * CONNECTION_CLOSED.
 */
package app.query.lookup;

public class FirstLookException extends Exception{

	private final StopReason reason;

	public FirstLookException() {
		this(StopReason.CONNECTION_CLOSED);
	}

	public FirstLookException(StopReason reason) {
		super("The first look was stopped");
		this.reason = reason;
	}

	public StopReason getReason() {
		return reason;
	}
}
