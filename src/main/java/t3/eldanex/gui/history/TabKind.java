package t3.eldanex.gui.history;

/** The keys shared by the stored entries of the query histories. */
public final class TabKind {

	private TabKind() {
	}

	/** The key of an entry's time, in epoch milliseconds. */
	public static String getTimestampKey() {
		return "timestamp";
	}
}
