package t3.mcp.logcollector;

import java.time.Instant;
import java.util.List;

/**
 * What one search found and how much it covered.
 *
 * @param searchedCrashes true for a crash report search
 * @param groups the groups found, in output order
 * @param searchedFiles names of the files read
 * @param skippedFiles files left unread, with the reason
 * @param partiallyReadFiles files of which only the newest part was read
 * @param earliestEntry the first entry time seen, or null
 * @param latestEntry the last entry time seen, or null
 * @param isTruncated true when more entries exist than were kept
 * @param crashReportTime when the crash report file was last written, or null
 * @param timeout the time limit that stopped the search, or null
 * @param mayHaveUndated true when an undated crash report was dropped
 * @param isStoppedEarly true when the distinct-entry cap stopped the search
 */
record SearchOutcome(boolean searchedCrashes, List<LogGroup> groups, List<String> searchedFiles,
		List<String> skippedFiles, List<String> partiallyReadFiles, Instant earliestEntry, Instant latestEntry,
		boolean isTruncated, Instant crashReportTime, SearchTimeout timeout, boolean mayHaveUndated,
		boolean isStoppedEarly) {
}
