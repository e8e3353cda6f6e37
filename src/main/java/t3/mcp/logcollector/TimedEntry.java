package t3.mcp.logcollector;

import java.time.Instant;

/** One crash report with its date (null when unreadable), text and whether the text was cut. */
record TimedEntry(Instant time, String text, boolean isTruncated) {
}
