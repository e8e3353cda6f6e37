package t3.eldanex.gui.query;

import java.time.Instant;

/** One aggregation of the history: its shell script and when it ran. */
public class Bookmark {

	/** The kinds of query kept in histories, with the key their text is stored under. */
	public enum HistoryType {
		AGGREGATE("aggregate");

		private final String specificTypeString;

		HistoryType(String specificTypeString) {
			this.specificTypeString = specificTypeString;
		}

		public String getSpecificTypeString() {
			return specificTypeString;
		}
	}

	private final String aggregate;
	private final Instant timestamp;

	public Bookmark(String aggregate, Instant timestamp) {
		this.aggregate = aggregate;
		this.timestamp = timestamp;
	}

	public static HistoryType getHistoryType() {
		return HistoryType.AGGREGATE;
	}

	public String getAggregate() {
		return aggregate;
	}

	/** When it ran; null when the stored entry had no time. */
	public Instant getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return (timestamp == null ? "" : timestamp + " ") + aggregate.lines().filter(l -> l.contains(".aggregate")).findFirst().orElse("");
	}
}
