package t3.eldanex.gui.history;

/** The keys shared by the stored entries of the query histories. */
public final class HistoryEntryKeys {

	private HistoryEntryKeys() {
	}

	/** The key of an entry's time, in epoch milliseconds. */
	public static String getTimestampKey() {
		// Gson reads the number back as a Double; HistoryBase turns it into a long.
		return "timestamp";
	}
}
