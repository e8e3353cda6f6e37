package t3.mcp.logcollector;

import java.time.Clock;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import t3.mcp.logcollector.LogCollectorParams.Level;
import t3.mcp.logcollector.LogCollectorParams.Order;

/**
 * Writes the report text. It says how the search went and why it may have stopped,
 * the seen-line of each entry group, and the entry itself.
 */
final class LogReportFormatter {

	/**
	 * The most text one report may hold
	 */
	static final int MAX_OUTPUT_CHARS = 20_000;

	/**
	 * The most entry text one group shows
	 */
	static final int MAX_ENTRY_CHARS = 4_000;

	/** Text kept back so the entries are cut before the report's real end */
	private static final int RESERVED_CHARS = 400;

	/** The most skipped files named by name */
	private static final int MAX_SKIPPED_FILES_SHOWN = 10;

	/** The most query chars shown back to the caller */
	private static final int MAX_QUERY_CHARS = 100;

	/** Put after an entry text that was cut, on its own line */
	private static final String CUT_MARKER = "\n[cut]";

	/** The hint when a hidden report has no readable date */
	private static final String NO_DATE_MESSAGE = "a hidden report has no readable date; call again with a larger limit, or narrow the search with query.";

	private final Clock clock;

	/**
	 * @param clock the clock for the current time and the zone of the printed times
	 */
	LogReportFormatter(Clock clock) {
		this.clock = clock;
	}

	/**
	 * Writes the report from the hits that were found
	 *
	 * @param query the query that was run
	 * @param outcome the hit groups and notes from the search
	 * @return the report text for the tool result
	 */
	String formatReport(LogQuery query, SearchOutcome outcome) {
		// A crash search that found no file and skipped none answers with one line and no header.
		if (noFilesFound(outcome)) {
			return "Now " + formatTime(clock.instant()) + ". No crash report file exists.";
		}

		final String header = notes(query, outcome);
		// The entries get what is left after the header and a reserve, so the status line and
		// separators fit in MAX_OUTPUT_CHARS.
		final String footer = outcome.groups().isEmpty() ? noMatchHint(query, outcome) : entriesWithinLimit(query, outcome, MAX_OUTPUT_CHARS - header.length() - RESERVED_CHARS);

		return header + "\n" + footer;
	}

	/** True when a crash search found no crash report file and skipped none */
	private static boolean noFilesFound(SearchOutcome outcome) {
		return outcome.searchedCrashes() && outcome.crashReportTime() == null && outcome.skippedFiles().isEmpty();
	}

	/**
	 * The group entries that fit in the size left for them, each after its seen-line
	 *
	 * @param query the query that was run, for the group limit and the status line
	 * @param outcome the found groups, already ordered
	 * @param budget the size in chars the entries may take up
	 * @return the status line and the group entries that fit in the budget
	 */
	private String entriesWithinLimit(LogQuery query, SearchOutcome outcome, int budget) {
		List<String> grouped = new ArrayList<>();

		List<LogGroup> groups = outcome.groups();

		// Groups beyond maxGroups are never rendered, so allShown sees fewer shown than exist and
		// offers the more hint.
		for (LogGroup group : groups.stream().limit(query.maxGroups()).toList()) {
			grouped.add(entryHeader(group, outcome));
		}

		int kept = countFitting(grouped, budget);

		// The status line is built after the groups are counted so it can say how many fit
		return showingLine(query, outcome, kept) + "\n\n" + String.join("\n\n", grouped.subList(0, kept));
	}

	/**
	 * How many of the groups fit into the budget, counting each group's text and the blank
	 * line between them
	 *
	 * @param grouped the text of each group, the seen-line and the entry text
	 * @param budget the size in chars the groups may take up
	 * @return the number of groups to show
	 */
	private static int countFitting(List<String> grouped, int budget) {
		int total = 0;
		int kept = 0;

		for (String group : grouped) {
			// The 2 is the blank-line separator joined between groups; a group that overflows ends
			// the loop, so later smaller ones are not tried.
			total += group.length() + 2;
			if (total > budget) {
				break;
			}
			kept++;
		}

		return kept;
	}

	/**
	 * The searched line first, then every note worth telling about, in one line each
	 *
	 * @param query the query that was run
	 * @param outcome the search outcome
	 * @return all the lines at once
	 */
	private String notes(LogQuery query, SearchOutcome outcome) {
		List<String> lines = new ArrayList<>();
		lines.add(searchedLine(query, outcome));

		if (!outcome.skippedFiles().isEmpty()) {
			lines.add(skippedFilesNote(outcome.skippedFiles()));
		}

		if (!outcome.partiallyReadFiles().isEmpty()) {
			lines.add("Only the newest part (up to 16 MB) of " + String.join(", ", outcome.partiallyReadFiles()) + " was read.");
		}

		if (outcome.timeout() != null) {
			lines.add(timeoutNote(outcome.timeout()));
		}

		// The entry cap stops the scan as the time limit does: the groups are then just as partial
		if (outcome.isStoppedEarly()) {
			lines.add("The search stopped after about a million different entries; only part of the files was read (the time span above). Narrow it with since, until, query or level.");
		}

		if (outcome.crashReportTime() != null) {
			lines.add("Crash report file last written " + formatTime(outcome.crashReportTime()) + ": call with source=CRASHES to read it.");
		}

		return String.join("\n", lines);
	}

	/**
	 * The clock, the searched sources, the first and last entry dates and the filters. With
	 * a crash source nothing is filtered by level, so the line leaves the level out.
	 *
	 * @param query the query that was run
	 * @param outcome the search outcome
	 * @return the full line, ending in a dot
	 */
	private String searchedLine(LogQuery query, SearchOutcome outcome) {
		StringBuilder line = new StringBuilder()
			.append("Now ").append(formatTime(clock.instant()))
			.append(". Searched ").append(outcome.searchedFiles().isEmpty() ? "no file" : String.join(", ", outcome.searchedFiles()));

		if (outcome.earliestEntry() == null) {
			line.append(missingDatesNote(outcome));
		} else {
			line.append(" (entries from ").append(formatTime(outcome.earliestEntry())).append(" to ").append(formatTime(outcome.latestEntry())).append(')');
		}

		// With a crash source nothing was filtered by level, so saying it would mislead
		if (!outcome.searchedCrashes()) {
			line.append(", level ").append(query.level()).append(" and above");
		}

		if (!query.queryTerms().isEmpty()) {
			String all = String.join(" | ", query.queryTerms());
			line.append(", query \"").append(truncateAt(all, MAX_QUERY_CHARS)).append('"');
		}

		if (query.since() != null) {
			line.append(", since ").append(formatTime(query.since()));
		}

		if (query.until() != null) {
			line.append(", until ").append(formatTime(query.until()));
		}

		return line.append('.').toString();
	}

	/**
	 * The words for a search without entry dates. Saying outright that nothing matched is
	 * wrong when only the report dates are unknown.
	 *
	 * @param outcome the groups and the scanned files
	 * @return the part to put into the searched line, before the dot
	 */
	private static String missingDatesNote(SearchOutcome outcome) {
		if (outcome.searchedFiles().isEmpty()) {
			return "";
		}

		return outcome.groups().isEmpty() ? " (no entries found)" : " (the report dates could not be read)";
	}

	/**
	 * The time limit that stopped the scan and the file it was reading then
	 *
	 * @param timeout the limit and where the scan was reading
	 * @return what happened, in one line
	 */
	private static String timeoutNote(SearchTimeout timeout) {
		// The file part is left out when no file was being read at the limit.
		String where = timeout.currentFile() == null ? "" : " while reading " + timeout.currentFile();

		return "The search stopped at the " + timeout.limit().toSeconds() + "-second limit" + where
			+ "; only part of the files was read (the time span above). Use since to skip older files.";
	}

	/**
	 * A preview of the files left unread, with a count of the rest
	 *
	 * @param skippedFiles every file that was left unread
	 * @return the note with the first names and the count of the rest
	 */
	private static String skippedFilesNote(List<String> skippedFiles) {
		// At most ten names; with 13 skipped the note ends in ", and 3 more".
		List<String> shown = skippedFiles.subList(0, Math.min(skippedFiles.size(), MAX_SKIPPED_FILES_SHOWN));

		String more = skippedFiles.size() > shown.size() ? ", and " + (skippedFiles.size() - shown.size()) + " more" : "";

		return "Skipped files: " + String.join(", ", shown) + more + ".";
	}

	/**
	 * The hint for a search that found nothing
	 *
	 * @param query the query that was run
	 * @param outcome the groups and what stopped the scan
	 * @return the hint for a search that found nothing
	 */
	private static String noMatchHint(LogQuery query, SearchOutcome outcome) {
		if (stoppedEarly(outcome)) {
			return "Nothing matched in the part that was read; use since to skip older files.";
		}

		List<String> hints = new ArrayList<>();

		if (!outcome.searchedCrashes() && query.level() != Level.DEBUG) {
			hints.add("lower the level");
		}

		hints.add("use a wider time range");

		hints.add("use other words in query");

		hints.add(outcome.searchedCrashes() ? "leave source out to read the application log" : "call with source=CRASHES");

		return "Nothing matched. To widen the search, " + String.join(", ", hints) + ".";
	}

	/** True when the scan stopped before it had read everything */
	private static boolean stoppedEarly(SearchOutcome outcome) {
		return outcome.timeout() != null || outcome.isStoppedEarly();
	}

	/**
	 * True when the report shows every group there was: the result was not truncated and
	 * no group was left over
	 *
	 * @param outcome the groups and the truncated flag
	 * @param shownGroups how many groups the report shows
	 * @return true when nothing more exists
	 */
	private static boolean allShown(SearchOutcome outcome, int shownGroups) {
		return !outcome.isTruncated() && shownGroups == outcome.groups().size();
	}

	/**
	 * The count of shown groups, with the hint for more only when the scan did not stop
	 * early and something was left out
	 *
	 * @param query the query that was run, for the ordering of the hint
	 * @param outcome the groups and what stopped the scan
	 * @param shown the number of groups shown
	 * @return the status line for the shown groups
	 */
	private String showingLine(LogQuery query, SearchOutcome outcome, int shown) {
		outcome.groups();
		String unitFound = outcome.searchedCrashes() ? "report" : "group";

		String line = "Showing " + shown + " " + unitFound + (shown == 1 ? "." : "s.");

		// No paging hint after an early stop, since the unread part would make it wrong.
		if (stoppedEarly(outcome) || allShown(outcome, shown)) {
			return line;
		}

		return line + " More exist: " + moreExistHint(query.order(), outcome, shown);
	}

	/**
	 * Which parameter to change to see more, or that a hidden report has no readable date
	 *
	 * @param order the scan order, which says which way to page
	 * @param outcome the groups
	 * @param shown the number of groups shown
	 * @return the hint for the groups that were not shown
	 */
	private String moreExistHint(Order order, SearchOutcome outcome, int shown) {
		List<LogGroup> groups = outcome.groups();

		Instant shownLatest = shown == 0 ? null : groups.get(shown - 1).latestTime();

		// Reached when groups were cut only by truncation, so there is no hidden group to compare
		// with.
		if (shown >= groups.size()) {
			return narrowHint(order, shownLatest, null);
		}

		// A hidden group without a date gives no time to page from
		List<LogGroup> hidden = groups.subList(shown, groups.size());
		// One undated hidden group is enough, because a since or until step cannot reach it.
		boolean risk = outcome.mayHaveUndated() || hidden.stream().anyMatch(group -> group.latestTime() == null);

		return risk ? NO_DATE_MESSAGE : narrowHint(order, shownLatest, hidden.get(0).latestTime());
	}

	/**
	 * Which parameter to change, and to when
	 *
	 * @param order the scan order, which says what more means
	 * @param shownLatest the time of the last shown group, or null
	 * @param oldestHidden the time of the first hidden group, or null
	 * @return the hint for the hidden groups
	 */
	private String narrowHint(Order order, Instant shownLatest, Instant oldestHidden) {
		if (shownLatest == null) {
			return "narrow the search with since or until, or use a smaller limit.";
		}

		// Within one second a since or until step would skip the hidden entries too
		if (oldestHidden != null && oldestHidden.truncatedTo(ChronoUnit.SECONDS).equals(shownLatest.truncatedTo(ChronoUnit.SECONDS))) {
			return "more entries share " + formatTime(shownLatest) + "; " + "call again with a larger limit, or narrow the search with query or level.";
		}

		// Paging moves one second past the last shown group because the printed times keep only
		// whole seconds.
		return "call again with " + (order == Order.NEWEST ? "until=" + formatTime(shownLatest.minusSeconds(1)) : "since=" + formatTime(shownLatest.plusSeconds(1))) + " and the other parameters unchanged.";
	}

	/**
	 * The seen-line of a group followed by its entry text
	 *
	 * @param group the group to describe
	 * @param outcome the found groups and what was left unread
	 * @return the seen-line and the entry text
	 */
	private String entryHeader(LogGroup group, SearchOutcome outcome) {
		// Counts are only a lower bound when part of the log was not read
		boolean lowerBound = !outcome.searchedCrashes()
			&& (outcome.isTruncated() || !outcome.partiallyReadFiles().isEmpty() || !outcome.skippedFiles().isEmpty());

		String id = seenLine(group, lowerBound);

		return id + "\n" + entryText(group);
	}

	/**
	 * The group's count and earliest time in words
	 *
	 * @param group the group to describe
	 * @param lowerBound true when the scan may not have covered everything that exists
	 * @return the seen-line
	 */
	private String seenLine(LogGroup group, boolean lowerBound) {
		if (group.count() > 1) {
			return "--- " + (lowerBound ? "seen at least " + group.count() + " times, earliest seen " : "seen " + group.count() + " times, earliest ") + formatTime(group.earliest());
		}

		return lowerBound ? "--- seen at least once, earliest seen " + formatTime(group.earliest()) : "---";
	}

	/**
	 * The entry's text, cut with a marker on its own line when it is too long or was
	 * already cut while reading
	 *
	 * @param group the group to describe
	 * @return the text the report will show
	 */
	private static String entryText(LogGroup group) {
		String text = group.text();

		if (text.length() <= MAX_ENTRY_CHARS && !group.isTextCut()) {
			return text;
		}

		return truncateAt(text, MAX_ENTRY_CHARS) + CUT_MARKER;
	}

	/**
	 * The text's first chars, cut before a trailing high surrogate so no broken UTF-16
	 * pair is left
	 *
	 * @param text the text to shorten
	 * @param max the most chars to keep
	 * @return the shortened text
	 */
	private static String truncateAt(String text, int max) {
		if (text.length() <= max) {
			return text;
		}

		// Dropping a trailing high surrogate may leave max - 1 chars, so the pair is not split.
		return text.substring(0, Character.isHighSurrogate(text.charAt(max - 1)) ? max - 1 : max);
	}

	/**
	 * The time in the clock's zone to the second
	 *
	 * @param time the time to print
	 * @return the time in ISO_OFFSET_DATE_TIME in the clock's zone
	 */
	private String formatTime(Instant time) {
		// Truncated to whole seconds so all printed times and paging hints line up.
		return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time.atZone(clock.getZone()).truncatedTo(ChronoUnit.SECONDS));
	}
}
