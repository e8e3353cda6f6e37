package t3.utils.time;

import java.time.ZoneId;
import java.time.chrono.Chronology;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * The Class DateTimeFormats.
 */
public abstract class DateTimeFormats {

	/**
	 * Localized date time formatter.
	 *
	 * @param zoneId the zoneId (displayed)
	 * @return the date time formatter
	 */
	public static DateTimeFormatter localizedDateTimeFormatter(String zoneId) {
		// Short date with medium time, in the default locale and its chronology.
		String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, FormatStyle.MEDIUM,
				Chronology.ofLocale(Locale.getDefault()), Locale.getDefault());
		// The year fix runs first, then the day/month fix. For example, "M/d/yy, h:mm:ss a"
		// becomes "M/d/yyyy[,] h:mm:ss a" by the end.
		String pattern2 = fixShortYear(pattern);
		String pattern3 = fixDayMonthPattern(pattern2);
		// Each comma becomes an optional section, so parsing accepts text with or without the
		// comma.
		String pattern4 = pattern3.replaceAll(",", "[,]");
		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern4)
				.toFormatter().withZone(TimeUtils.zoneIdOf(zoneId));
	}

	/**
	 * Localized date time formatter with defaults.
	 *
	 * @param zoneId the zone id
	 * @return the date time formatter
	 */
	public static DateTimeFormatter localizedDateTimeFormatterWithDefaults(String zoneId) {
		// Date-only pattern, because the time style is null.
		String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null,
				Chronology.ofLocale(Locale.getDefault()), Locale.getDefault());
		String pattern2 = fixShortYear(pattern);
		String pattern3 = fixDayMonthPattern(pattern2);
		String pattern4 = pattern3.replaceAll(",", "[,]");

		// Hour, minute and second default to 0, so parsing a bare date still yields midnight in
		// the given zone.
		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern4)
				.parseDefaulting(ChronoField.HOUR_OF_DAY, 0).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
				.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0).toFormatter().withZone(TimeUtils.zoneIdOf(zoneId));
	}

	/**
	 * Date and time format with milliseconds.
	 *
	 * @param zoneId the zoneId (displayed)
	 * @return the date time formatter
	 */
	public static DateTimeFormatter localizedDateTimeWithMillis(String zoneId) {
		String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, FormatStyle.MEDIUM,
				Chronology.ofLocale(Locale.getDefault()), Locale.getDefault());
		String pattern2 = fixShortYear(pattern);
		String pattern3 = fixDayMonthPattern(pattern2).replaceAll(",", "[,]");
		// Milliseconds are added only if absent. A pattern with no "ss" stays unchanged.
		if (!pattern3.contains(".S")) {
			pattern3 = pattern3.replace("ss", "ss.SSS");
		}

		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern3)
				.toFormatter().withZone(TimeUtils.zoneIdOf(zoneId));
	}

	/**
	 * Gets the format of #localizedDateTimeFormatter without seconds and milliseconds.
	 *
	 * @param zoneId the zoneId (displayed)
	 * @return the date formatter
	 */
	public static DateTimeFormatter localizedDateFormatter(String zoneId) {
		String pattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, FormatStyle.MEDIUM,
				Chronology.ofLocale(Locale.getDefault()), Locale.getDefault());
		pattern = fixDayMonthPattern(fixShortYear(pattern)).replaceAll(",", "[,]");

		// ".S" is removed first, then any remaining capital S, then ":ss" or ".ss". For example,
		// "d.M.yyyy[,] H:mm:ss" becomes "d.M.yyyy[,] H:mm".
		if (pattern.contains(".S")) {
			pattern = pattern.replace(".S", "");
		}
		if (pattern.contains("S")) {
			pattern = pattern.replace("S", "");
		}
		if (pattern.contains(":ss")) {
			pattern = pattern.replace(":ss", "");
		}
		if (pattern.contains(".ss")) {
			pattern = pattern.replace(".ss", "");
		}

		return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern)
				.toFormatter().withZone(TimeUtils.zoneIdOf(zoneId));
	}

	/**
	 * change the short year pattern from "yy" to "yyyy"
	 *
	 * @param pattern the pattern
	 * @return the string
	 */
	static String fixShortYear(String pattern) {
		// Word boundaries limit the match to a standalone "yy"; an existing "yyyy" is left alone.
		return pattern.replaceAll("\\byy\\b", "yyyy");
	}

	/**
	 * Relaxes the two-letter month, day and hour fields to their single-letter forms, so that parsing accepts
	 * values with and without a leading zero.
	 *
	 * @param pattern the pattern
	 * @return the string
	 */
	static String fixDayMonthPattern(String pattern) {
		// Only exact two-letter fields change, so "MMM" keeps its textual month.
		return pattern.replaceAll("\\bMM\\b", "M").replaceAll("\\bdd\\b", "d").replaceAll("\\bHH\\b", "H");
	}

	/**
	 * Return the correct formatter for the datePattern used in the system.<br>
	 * Fixed milliseconds.
	 *
	 * @param datePattern yyyy-MM-dd or something alike
	 * @return a formatter
	 */
	public static DateTimeFormatter formatWithMillis(String datePattern) {
		// The time part is always H:mm:ss.SSS in UTC, whatever the locale.
		return DateTimeFormatter.ofPattern(datePattern + " H:mm:ss.SSS").withZone(ZoneId.of("UTC"));
	}

	/**
	 * Return the correct formatter (2023-05-21 13:08:14)
	 *
	 * @param datePattern yyyy-MM-dd or something alike
	 * @return a formatter
	 */
	public static DateTimeFormatter formatWithSeconds(String datePattern) {
		return DateTimeFormatter.ofPattern(datePattern + " H:mm:ss").withZone(ZoneId.of("UTC"));
	}

	/**
	 * Return the correct formatter (2023-05-21 13:08)
	 *
	 * @param datePattern yyyy-MM-dd or something alike
	 * @return a formatter
	 */
	public static DateTimeFormatter formatWithMinutes(String datePattern) {
		return DateTimeFormatter.ofPattern(datePattern + " H:mm").withZone(ZoneId.of("UTC"));
	}

}
