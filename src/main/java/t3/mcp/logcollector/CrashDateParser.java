package t3.mcp.logcollector;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

/**
 * Reads the date written near the top of a crash report.
 */
final class CrashDateParser {

	static final int MAX_READ_BYTES = 64_000;

	// How many lines after the first may hold the date
	private static final int HEADER_LINE_LIMIT = 4;

	private final LogFileReader logReader;

	private final ZoneId zone;

	/** The crash date format with the zone's text */
	private final DateTimeFormatter formatterInZone;

	// The crash date formats with the zone's standard and daylight short names
	private final List<DateTimeFormatter> formatters;

	/**
	 * @param logReader the file reader used to read crash reports
	 * @param zone the zone of the crash report dates
	 */
	CrashDateParser(LogFileReader logReader, ZoneId zone) {
		this.logReader = logReader;
		this.zone = zone;

		TimeZone timeZone = TimeZone.getTimeZone(zone);

		// The zone's short names, standard and daylight, each as a literal in the format
		formatters = Stream.of(false, true)
			.map(daylight -> timeZone.getDisplayName(daylight, TimeZone.SHORT, java.util.Locale.US))
			.distinct()
			.map(CrashDateParser::formatterFor)
			.toList();

		// Fallback that reads the zone text for the zone
		formatterInZone = new DateTimeFormatterBuilder()
			.appendPattern("EEE MMM dd HH:mm:ss ")
			.appendZoneText(TextStyle.SHORT, Set.of(zone))
			.appendPattern(" yyyy")
			.toFormatter(Locale.ENGLISH);
	}

	/**
	 * The crash report format with one of the zone's names
	 *
	 * @param zoneToken the zone name
	 * @return the crash report format with this zone token
	 */
	private static DateTimeFormatter formatterFor(String zoneToken) {
		return new DateTimeFormatterBuilder().appendPattern("EEE MMM dd HH:mm:ss ").appendLiteral(zoneToken).appendPattern(" yyyy").toFormatter(Locale.ENGLISH);
	}

	/**
	 * Reads the file through the log reader, with the lines filtered by the selector
	 *
	 * @param path the file to read
	 * @param selector the entry filter
	 * @param cancelSignal the scan's stop signal
	 * @return the log reader's result
	 * @throws java.io.IOException when the file cannot be read
	 * @throws InterruptedException when the thread is interrupted
	 */
	boolean readFiltered(Path path, Predicate<TimedEntry> selector, BooleanSupplier cancelSignal) throws IOException, InterruptedException {
		return logReader.readLines(path, new LogFileVisitor(this, selector), cancelSignal);
	}

	/**
	 * The date in one of the lines after the first, or null when none of them holds one
	 *
	 * @param firstLine the report's head text
	 * @return the date, or null
	 */
	final Instant parseCrashDate(String firstLine) {
		// The limit of 6 keeps the first line plus lines 1 to 4 separate; the rest stays joined in
		// the last piece and is never read.
		String[] lines = firstLine.split("\n", HEADER_LINE_LIMIT + 2);

		// Index 0 is the first line, which never holds the date; lines 1 to 4 are tried in order
		// and the first hit wins.
		for (int i = 1; i < Math.min(lines.length, HEADER_LINE_LIMIT + 1); i++) {
			Instant instant = parseLine(lines[i].strip());
			if (instant != null) {
				return instant;
			}
		}

		return null;
	}

	/**
	 * The date in one line, or null when the line carries none
	 *
	 * @param line the line to read
	 * @return the line's date, or null
	 */
	private Instant parseLine(String line) {
		for (DateTimeFormatter formatter : formatters) {
			try {
				// The short name is matched as a fixed literal, so the time is read as local in
				// this zone, whether it was standard or daylight time.
				return LocalDateTime.parse(line, formatter).atZone(zone).toInstant();
			} catch (DateTimeParseException ignored) {
				Logger.trace("Not a crash report date line in the clock zone");
			}
		}

		try {
			// Tried only after every literal form fails, and keeps the offset of the zone text it
			// reads.
			return ZonedDateTime.parse(line, formatterInZone).toInstant();
		} catch (DateTimeParseException ignored) {
			Logger.trace("Not a crash report date line");
		}

		return null;
	}
}
