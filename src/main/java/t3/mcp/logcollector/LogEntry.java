package t3.mcp.logcollector;

import java.time.Instant;

import t3.mcp.logcollector.LogCollectorParams.Level;

/** One application log entry: its header time, level, full text and whether the text was cut. */
record LogEntry(Instant time, Level level, String text, boolean isTruncated) {

	/**
	 * Same value as isTruncated, under a shorter name.
	 */
	boolean isCut() {
		return isTruncated;
	}
}
