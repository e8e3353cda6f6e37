package t3.searchindex;

/** The deployment cannot hold search indexes (no Atlas Search or mongot behind it). */
public class NotSupportedError extends CommandFailure {

	/**
	 * For when no server error is at hand; the cause then carries a fixed message.
	 */
	public NotSupportedError() {
		this(new UnsupportedOperationException("Search indexes are not supported on this deployment"));
	}

	public NotSupportedError(Throwable error) {
		super(error);
	}
}
