package t3.mcp.logcollector;

import java.time.Instant;

/**
 * Entries that differ only in numbers: how often they were seen, the earliest and latest time,
 * and the text of the entry shown for them.
 */
record LogGroup(int count, Instant earliest, Instant latestTime, String text, boolean isTextCut) {
}
