/*
 * Turns one tool call's parameters into a LogQuery, runs a search over either the log files or the
 * crash reports, and returns the formatted report text. execute reads the clock once, truncated to
 * whole seconds. That instant is both "now" in the query and the base for relative since and until
 * values, so both bounds are measured from the same moment. buildQuery checks limit, parses since
 * and until, then checks their order and that since is not in the future, all before any file is
 * read. Each failure is an IllegalArgumentException whose message says what to send instead.
 */
package t3.mcp.logcollector;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Entry point of the log-collector tool: validates the input, builds a {@link LogQuery}, runs a
 * {@link LogCollectionSearch} and renders the result with {@link LogReportFormatter}.
 */
public class LogCollectorTool {

	public static final String TOOL_NAME = "log-collector";
	public static final String DESCRIPTION = """
			Reads the Studio 3T application log, or its crash reports, on this computer. Use it for \
			problems inside Studio 3T itself, such as errors, failed connections or a crash, not for \
			data in a database. Entries come newest first by default, and repeated messages are folded \
			into one group with a count. Always check the times in the result: entries can be old. \
			Level WARN and above is returned by default; use level INFO or DEBUG for more. An empty \
			result names what was searched and what to widen. Crash reports are a separate source: \
			call with source CRASHES. The text is returned as written in the files.""";

	/**
	 * Upper bound for limit, enforced by checkLimit and quoted in its error message.
	 */
	private static final int MAX_LIMIT = 200;
	/**
	 * Decides whether a time argument means minutes ago or an ISO time. The optional minus sign
	 * lets "-5" reach the negative-minutes check instead of failing as a date.
	 */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("-?\\d+");
	/**
	 * Shared by since and until; parseTimeArg puts the argument's name in front of it.
	 */
	private static final String sinceErrorHint =
			" must be whole minutes ago, for example 30, or an ISO-8601 time with offset, for example 2026-11-06T10:15:00+01:00.";

	private final LogFileReader walker;
	private final Clock clock;
	/**
	 * Handed to a new Deadline on every execute call. The two shorter constructors supply
	 * Deadline.DEFAULT_TIMEOUT.
	 */
	private final Duration defaultMaxAge;

	/** Creates the tool with a real file walker and the system's default time zone. */
	public LogCollectorTool() {
		this(new LogFileReader(), Clock.systemDefaultZone());
	}

	LogCollectorTool(LogFileReader walker, Clock clock) {
		this(walker, clock, Deadline.DEFAULT_TIMEOUT);
	}

	LogCollectorTool(LogFileReader walker, Clock clock, Duration defaultMaxAge) {
		this.walker = walker;
		this.clock = clock;
		this.defaultMaxAge = defaultMaxAge;
	}

	/** Executes one tool call; {@code null} params fall back to {@code LogCollectorParams.fromMap(null)}. */
	public String execute(LogCollectorParams params) throws InterruptedException {
		LogCollectorParams effective = params == null ? LogCollectorParams.fromMap(null) : params;
		// Dropping fractions keeps relative times on whole seconds: at 10:15:42.7, since "30"
		// becomes 09:45:42.
		Instant evidenceStartedAt = clock.instant().truncatedTo(ChronoUnit.SECONDS);
		LogQuery query = buildQuery(effective, evidenceStartedAt);
		LogCollectionSearch search = new LogCollectionSearch(walker, clock, query,
				EntryLimits.DEFAULT, new Deadline(defaultMaxAge));
		// CRASHES picks the crash-report search; every other source value searches the log files.
		var report = effective.source() == LogCollectorParams.Source.CRASHES
				? search.searchCrashReports()
				: search.searchFiles();
		return new LogReportFormatter(clock).formatReport(query, report);
	}

	private static LogQuery buildQuery(LogCollectorParams p, Instant now) {
		checkLimit(p.limit());
		Instant since = parseTimeArg("since", p.since(), now);
		Instant until = parseTimeArg("until", p.until(), now);
		checkUntilAfterSince(until, since);
		// Only an ISO since can land here, because a minute count is never negative. until may
		// still be in the future.
		if (since != null && since.isAfter(now)) {
			throw new IllegalArgumentException(
					"since must not be in the future; send a time in the past, for example 30 for 30 minutes ago.");
		}
		return new LogQuery(p.level(), since, until, now, splitQueryTerms(p.query()), p.limit(), p.order());
	}

	private static void checkLimit(int limit) {
		if (limit < 1 || limit > MAX_LIMIT) {
			throw new IllegalArgumentException(
					"limit must be a whole number from 1 to " + MAX_LIMIT + "; send 20 or leave it out.");
		}
	}

	private static void checkUntilAfterSince(Instant until, Instant since) {
		// Equal since and until pass this check.
		if (since != null && until != null && until.isBefore(since)) {
			throw new IllegalArgumentException(
					"until must not be before since; send an until that is later than since, or leave it out for now.");
		}
	}

	private static Instant parseTimeArg(String name, String value, Instant now) {
		if (value == null) return null;
		try {
			// The whole string must match. "+30" or " 30" goes to OffsetDateTime.parse, fails with
			// a DateTimeException and ends as the hint message.
			if (!INTEGER_PATTERN.matcher(value).matches()) {
				return OffsetDateTime.parse(value).toInstant();
			}
			// More digits than a long holds throw NumberFormatException. A count too large for
			// Duration or Instant throws ArithmeticException or DateTimeException. All three
			// become the hint message. The negative-value exception below is not among the caught
			// types, so its own message reaches the caller.
			long minutesAgo = Long.parseLong(value);
			if (minutesAgo < 0) {
				throw new IllegalArgumentException(
						name + " must be >= 0 minutes ago; send 0 for now or a positive number of minutes.");
			}
			// "0" yields now itself.
			return now.minus(Duration.ofMinutes(minutesAgo));
		} catch (DateTimeException | ArithmeticException | NumberFormatException e) {
			throw new IllegalArgumentException(name + sinceErrorHint);
		}
	}

	private static List<String> splitQueryTerms(String query) {
		if (query == null) return List.of();
		// Terms are split on '|', stripped, blank ones dropped and lower-cased with Locale.ROOT.
		// "Error | | TIMEOUT" gives [error, timeout], and a blank query gives an empty list.
		return Arrays.stream(query.split("\\|"))
				.map(String::strip)
				.filter(term -> !term.isEmpty())
				.map(term -> term.toLowerCase(Locale.ROOT))
				.toList();
	}
}
