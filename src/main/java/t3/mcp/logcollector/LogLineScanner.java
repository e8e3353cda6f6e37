package t3.mcp.logcollector;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.Year;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Parses the timestamps of log header lines and scans one log file into {@link LogEntry} records
 * through a {@link LogEntryAssembler}.
 */
final class LogLineScanner {

	// Upper bound on the characters kept for one entry.
	static final int maxEntryChars = 16000;

	// Format of the timestamp that starts a header line.
	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	/**
	 * 24 characters, for example "2024-05-01T10:15:00+0200"; header checks and prefix stripping
	 * both measure from this offset.
	 */
	static final int timestampLength = "yyyy-MM-ddTHH:mm:ss+HHMM".length();
	private static final int yearSlack = 100;

	private static final int buddhistYearOffset = 543;
	private static final int yearDigits = 4;

	// A header line: the timestamp, then " [", a later "] ", and the line ends with "()".
	private static final String openBracketSeparator = " [";
	private static final String closeBracketSeparator = "] ";
	private static final String trailerSuffix = "()";

	private final LogFileReader walker;
	private final Clock clock;

	LogLineScanner(LogFileReader walker, Clock clock) {
		this.walker = walker;
		this.clock = clock;
	}

	/** Reads one log file and passes each assembled entry to {@code sink}. */
	boolean scan(Path file, Predicate<LogEntry> sink, BooleanSupplier isCancelled)
			throws IOException, InterruptedException {
		return walker.readLines(file, new LogEntryAssembler(this, sink), isCancelled);
	}

	/**
	 * Parses the leading timestamp of a header line, or returns {@code null} when the line is not a
	 * header or its timestamp does not parse. Digits of other scripts are read as ASCII digits.
	 */
	final Instant parseTimestamp(String line) {
		// The length must exceed 27 (24 + 2 + 1) so that charAt(10) and the " [" check at offset
		// 24 stay inside the line. The last "] " must start at offset 26 or later, after the
		// opening bracket.
		if (line.length() <= timestampLength + openBracketSeparator.length() + 1
				|| line.charAt(10) != 'T'
				|| !line.startsWith(openBracketSeparator, timestampLength)
				|| !line.endsWith(trailerSuffix)
				|| line.lastIndexOf(closeBracketSeparator) < timestampLength + openBracketSeparator.length()) {
			return null;
		}
		try {
			// Only the 24-character timestamp is normalised; the rest of the line is not touched.
			String arabic = toArabicDigits(line.substring(0, timestampLength));
			// The year is adjusted after digit normalisation, because fixBuddhistYear reads ASCII
			// digits only. Any parse failure yields null, the same as a non-header line.
			return OffsetDateTime.parse(fixBuddhistYear(arabic), timestampFormat).toInstant();
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/** Replaces digits of any Unicode script with their ASCII {@code 0}-{@code 9} form. */
	static String toArabicDigits(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char character = text.charAt(i);
			int digit = Character.digit(character, 10);
			// Character.digit accepts decimal digits of any script, so a Thai or Arabic-Indic
			// digit becomes its ASCII form. All other characters, including '-' and '+', are
			// copied unchanged.
			result.append(digit < 0 ? character : (char) ('0' + digit));
		}
		return result.toString();
	}

	/**
	 * A year more than 100 years beyond the current one is taken as a Buddhist-era year and moved
	 * back by 543. Called only with a string already normalized to ASCII digits.
	 */
	private String fixBuddhistYear(String isoTimestamp) {
		int year = 0;
		for (int i = 0; i < yearDigits; i++) {
			char digit = isoTimestamp.charAt(i);
			// A non-digit in the year returns the text as is; the parse then fails.
			if (digit < '0' || digit > '9') return isoTimestamp;
			year = year * 10 + (digit - '0');
		}
		int currentYear = Year.now(clock).getValue();
		if (year <= currentYear + yearSlack) return isoTimestamp;
		// With a current year of 2024, 2567 is above 2124, so it becomes 2024 followed by the
		// unchanged remainder.
		return (year - buddhistYearOffset) + isoTimestamp.substring(yearDigits);
	}
}
