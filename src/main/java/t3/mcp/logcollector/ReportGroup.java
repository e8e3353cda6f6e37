package t3.mcp.logcollector;

import java.time.Instant;

/**
 * One group of log entries while the files are read: the running count, the earliest time
 * and the one entry kept to show.
 */
final class ReportGroup {
	/** The normalized id of every entry in the group */
	final String key;
	/** How often the group was seen */
	int count;
	/** The oldest time among the group's entries */
	Instant earliest;
	/** The entry kept to show */
	private LogEntry latestEntry;

	/**
	 * @param key the normalized id of every entry in the group
	 * @param carried the count and earliest time to start from, or null
	 */
	ReportGroup(String key, GroupStart carried) {
		// Without carried values a new group starts at count 0 and a null earliest, which the
		// first add fills.
		this.key = key;
		if (carried != null) {
			count = carried.count();
			earliest = carried.earliest();
		}
	}

	/**
	 * Folds one entry of the group into its group
	 *
	 * @param entry the entry to add to its group
	 * @param preferLowerTimes true: the entry replaces the kept one unless it is older than
	 *     it; false: the entry replaces the kept one only when it is older than it
	 */
	void add(LogEntry entry, boolean preferLowerTimes) {
		count++;
		// earliest tracks the oldest time over every entry, whichever entry is kept to show.
		earliest = earliest == null || entry.time().isBefore(earliest) ? entry.time() : earliest;

		// With preferLowerTimes true a tie in time replaces the kept entry; with false a tie keeps
		// the earlier-added one.
		boolean keep = latestEntry == null
			|| !(preferLowerTimes ? entry.time().isBefore(latestEntry.time()) : !entry.time().isBefore(latestEntry.time()));

		if (keep) {
			latestEntry = entry;
		}
	}

	/**
	 * @return the kept entry's time
	 */
	Instant latestTime() {
		// Valid only after at least one add; before that latestEntry is null.
		return latestEntry.time();
	}

	/**
	 * @return this group as one report entry: the kept entry plus the count and the
	 *     earliest time
	 */
	LogGroup toGroupedEntry() {
		return new LogGroup(count, earliest, latestEntry.time(), latestEntry.text(), latestEntry.isCut());
	}
}
