package t3.mcp.logcollector;

/** How many groups are buffered while reading, and how many distinct entry hashes are tracked. */
record EntryLimits(int maxBuffered, int maxDistinctHashes) {

	/**
	 * Buffers as many groups as a default search returns, and tracks 100,000 hashes.
	 */
	static final EntryLimits DEFAULT = new EntryLimits(LogCollectionSearch.DEFAULT_MAX_ENTRIES, 100_000);
}
