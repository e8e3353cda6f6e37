package t3.mcp.logcollector;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import app.utils.Marker;

/** Argument record for the log collector tool. */
public record LogCollectorParams(
		/** LOGS searches the application log; CRASHES reads the crash reports. */
		@JsonProperty(required = false)
		@Description("LOGS (default) reads the application log, CRASHES reads the crash reports.")
		Source source,

		/** The lowest level (inclusive) returned by log searches. */
		@JsonProperty(required = false)
		@Description("Lowest level returned; default WARN. Not applied to crash reports.")
		Level level,

		/** The inclusive start of the requested time range. */
		@JsonProperty(required = false)
		@Description("Start of the time range: whole minutes ago, for example 30, or ISO-8601 with offset, for example 2026-11-06T10:15:00+01:00. No default.")
		String since,

		/** The inclusive upper bound of the requested time range. */
		@JsonProperty(required = false)
		@Description("End of the time range, same formats as since. Default: now.")
		String until,

		/** Plain text alternatives that an entry must match. */
		@JsonProperty(required = false)
		@Description("Plain text, case-insensitive; | separates alternatives. Matched against the whole entry, including source file names in stack frames.")
		String query,

		/** The maximum number of entries returned to the client. */
		@JsonProperty(required = false)
		@Description("Most entries to return: 1 to 200, default 20.")
		Integer limit,

		/** The returned entry order. */
		@JsonProperty(required = false)
		@Description("NEWEST (default) or OLDEST first.")
		Order order) implements Marker {

	/** The default number of returned entries. */
	static final int DEFAULT_LIMIT = 20;

	/** Fills omitted values with their defaults. */
	public LogCollectorParams {
		// Only omitted values are filled; the 1 to 200 limit range is not checked here.
		source = source == null ? Source.LOGS : source;
		level = level == null ? Level.WARN : level;
		limit = limit == null ? DEFAULT_LIMIT : limit;
		order = order == null ? Order.NEWEST : order;
	}

	/** Parses a raw argument map. */
	public static LogCollectorParams fromMap(Map<?, ?> raw) {
		// A null map gives every field its default.
		var arguments = (raw == null ? Map.<Object, Object>of() : raw);
		return new LogCollectorParams(
				enumValue(arguments, "source", Source.class),
				enumValue(arguments, "level", Level.class),
				text(arguments, "since"),
				text(arguments, "until"),
				text(arguments, "query"),
				wholeNumber(arguments, "limit"),
				enumValue(arguments, "order", Order.class));
	}

	/** Reads one optional enum argument by its case-insensitive name. */
	private static <T extends Enum<T>> T enumValue(Map<?, ?> raw, String key, Class<T> type) {
		// Blank values count as omitted, so they also take the default.
		var text = text(raw, key);
		if (text == null)
			return null;
		for (var value : type.getEnumConstants()) {
			// Case-insensitive, so "newest" selects NEWEST.
			if (value.name().equalsIgnoreCase(text))
				return value;
		}
		var allowed = Arrays.stream(type.getEnumConstants()).map(Enum::name).collect(Collectors.joining(", "));
		// For example, "order must be one of NEWEST, OLDEST."
		throw new IllegalArgumentException(key + " must be one of " + allowed + ".");
	}

	/** Reads one optional whole number without accepting fractional values. */
	private static Integer wholeNumber(Map<?, ?> raw, String key) {
		var text = text(raw, key);
		if (text == null)
			return null;
		try {
			// "20", "20.0" and "2e1" all give 20. "20.5" and values outside the int range throw
			// ArithmeticException.
			return new BigDecimal(text).intValueExact();
		} catch (NumberFormatException | ArithmeticException e) {
			throw new IllegalArgumentException(key + " must be a whole number.");
		}
	}

	/** Converts an optional map value to a trimmed string. */
	private static String text(Map<?, ?> raw, String key) {
		var value = raw.get(key);
		// toString lets JSON numbers as well as strings be read. Whitespace-only input becomes
		// null.
		var text = (value == null) ? "" : value.toString().trim();
		return text.isEmpty() ? null : text;
	}

	/** Selects the application log or the global crash report. */
	public enum Source implements Marker {
		LOGS,
		CRASHES
	}

	/** Chooses whether filtered entries begin with the newest or oldest result. */
	public enum Order implements Marker {
		NEWEST,
		OLDEST
	}

	/** Severity values accepted by the level option. */
	public enum Level implements Marker {
		/**
		 * Order matters: constants run from most to least severe, and the level filter compares
		 * them.
		 */
		ERROR,
		WARN,
		INFO,
		DEBUG;

		/** Returns the level named before the first colon of a line, or null. */
		static Level ofLogLine(String line) {
			int colon = line.indexOf(':');
			var prefix = (colon < 0) ? "" : line.substring(0, colon);
			for (var value : Level.values()) {
				// Lines spell the warning level "WARNING", so "WARNING: disk low" gives WARN. The
				// prefix must match exactly, in upper case, with nothing before it.
				if (prefix.equals(value == WARN ? "WARNING" : value.name()))
					return value;
			}
			return null;
		}

	}
}
