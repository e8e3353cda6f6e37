package t3.utils.time;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Date and time helpers.
 */
public abstract class TimeUtils {

	public static final String UTC_ZONE_ID = "UTC";
	public static final String LOCAL_ZONE_ID = "Local Time Zone";

	/**
	 * To zoned date time.
	 *
	 * @param time   the instant
	 * @param zoneId the zoneId
	 * @return the zoned date time
	 */
	static public ZonedDateTime toZonedDateTime(Instant time, String zoneId) {
		return ZonedDateTime.ofInstant(time, zoneIdOf(zoneId));
	}

	/** Resolves a zone name, falling back to UTC for unknown ids. */
	static public ZoneId zoneIdOf(String zoneId) {
		// The two named ids are checked first. A null zoneId throws NullPointerException.
		if (zoneId.equals(UTC_ZONE_ID)) {
			return ZoneId.of("UTC");
		}
		if (zoneId.equals(LOCAL_ZONE_ID)) {
			return ZoneId.systemDefault();
		}
		try {
			// Any id ZoneId rejects quietly becomes UTC instead of failing.
			return ZoneId.of(zoneId);
		} catch (DateTimeException ex) {
			return ZoneId.of("UTC");
		}
	}

	/**
	 * Formats the instant in UTC; milliseconds are included only when the instant has a fraction of a second.
	 *
	 * @param instant the instant
	 * @return the string
	 */
	public static String formatUtc(Instant instant) {
		String pattern;
		// For example, 12:00:00.5 renders as "...12:00:00.500", while a whole second renders
		// without a fraction.
		pattern = instant.getNano() == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
		ZoneId utcZoneId = ZoneId.of(UTC_ZONE_ID);
		ZonedDateTime april = ZonedDateTime.ofInstant(instant, utcZoneId);
		return april.format(DateTimeFormatter.ofPattern(pattern));
	}

	/**
	 * Formats the instant in the system time zone, with a short localized date and a long localized time.
	 *
	 * @param instant the instant
	 * @return the string
	 */
	public static String formatLocal(Instant instant) {
		DateTimeFormatter formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT, FormatStyle.LONG)
				.withZone(ZoneId.systemDefault());
		return formatter.format(instant);
	}

	public static String getLocalZoneName() {
		return ZoneId.systemDefault().getDisplayName(TextStyle.SHORT_STANDALONE, Locale.getDefault());
	}

	/**
	 * Formats a duration compactly, e.g. "5s", "3m 07s" or "2h 05m".
	 *
	 * @param duration the duration
	 * @return the string
	 */
	public static String formatDurationShort(Duration duration) {
		long totalSeconds = duration.getSeconds();
		// Examples: 45 s gives "45s", 187 s gives "3m 07s", 7500 s gives "2h 05m". The hour form
		// drops seconds, and fractions of a second are truncated.
		if (totalSeconds < 60) {
			// Less than a minute
			return String.format("%ds", totalSeconds);
		} else if (duration.getSeconds() < 3600) {
			// Less than an hour
			return String.format("%dm %02ds", totalSeconds / 60, totalSeconds % 60);
		} else {
			// One hour or more
			return String.format("%dh %02dm", totalSeconds / 3600, (totalSeconds / 60) % 60);
		}
	}

	/**
	 * Formats a duration into words. The duration is split into hours, minutes, seconds and milliseconds; units
	 * are listed from high to low starting at the first non-zero one (milliseconds are always listed), with
	 * singular or plural unit names. All but the last part are joined by commas, the last one by " and ".
	 *
	 * @param duration A non-negative duration.
	 * @return the duration in words
	 */
	public static String formatDurationLong(Duration duration) {

		// Input must be non-negative.
		if (duration.isNegative()) {
			throw new IllegalArgumentException("Duration can't be negative: " + duration.toString());
		}
		// Example: 3,723,004 ms splits into 1 h, 2 min, 3 s and 4 ms, giving "1 hour, 2 minutes, 3
		// seconds and 4 milliseconds". Time below a millisecond is dropped.
		long millis = duration.toMillis();
		long hours = millis / (1000 * 60 * 60);
		long minutes = millis % (1000 * 60 * 60) / (1000 * 60);
		long seconds = millis % (1000 * 60) / 1000;
		millis = millis % 1000;

		List parts = new ArrayList<>();
		// Once a higher unit is listed, every lower unit is listed too, even at zero. For example,
		// 3,600,000 ms gives "1 hour, 0 minutes, 0 seconds and 0 milliseconds", and zero gives "0
		// milliseconds".
		if (hours > 0 || !parts.isEmpty()) {
			parts.add(hours + (hours == 1 ? " hour" : " hours"));
		}
		if (minutes > 0 || !parts.isEmpty()) {
			parts.add(minutes + (minutes == 1 ? " minute" : " minutes"));
		}
		if (seconds > 0 || !parts.isEmpty()) {
			parts.add(seconds + (seconds == 1 ? " second" : " seconds"));
		}
		parts.add(millis + (millis == 1 ? " millisecond" : " milliseconds"));

		String partsButLast = parts.size() == 1 ? null : StringUtils.join(parts.subList(0, parts.size() - 1), ", ");
		String lastPart = (String) parts.get(parts.size() - 1);

		if (partsButLast == null) {
			return lastPart;
		} else {
			return partsButLast + " and " + lastPart;
		}

	}

	/**
	 * Return true if the date is before today in the UTC-12 zone.
	 *
	 * @param purchaseDate the purchase date
	 * @return true, if successful
	 */
	public static boolean isBeforeToday(LocalDate purchaseDate) {
		// A date counts as past only once it has ended at UTC-12, the latest offset, so it is past
		// everywhere.
		LocalDate now = LocalDate.now(ZoneOffset.ofHours(-12));
		return now.isAfter(purchaseDate);
	}

	/**
	 * @param valueDate the date
	 * @return the start of the next day at UTC-12
	 *
	 */
	public static Instant endOfDay(LocalDate valueDate) {

		// for midnight..
		LocalDate nextDay = valueDate.plusDays(1);

		ZoneOffset offset = ZoneOffset.ofHours(-12);
		// Midnight of the next day at UTC-12 equals 12:00 UTC on that day.
		long epochSecond = nextDay.toEpochSecond(LocalTime.of(0, 0), offset);
		return Instant.ofEpochSecond(epochSecond);
	}

	public static boolean isValidInstant(long epochSecond, TimeUnit unit) {
		// Only a range check against Instant's bounds. Any other unit returns false.
		if (unit.equals(TimeUnit.SECONDS)) {
			return (epochSecond >= Instant.MIN.getEpochSecond()) && (epochSecond <= Instant.MAX.getEpochSecond());

		}
		// only seconds are supported
		return false;
	}

	/**
	 * Format date time.
	 *
	 * @param datetime    the schedule-date/time
	 * @param includeTime include the time-part
	 * @return the string
	 */
	public static String formatDateTime(ZonedDateTime datetime, boolean includeTime) {
		String datePattern = "yyyy-MM-dd";
		String dateTimePattern = datePattern + " HH:mm:ss";
		// A null datetime gives an empty string.
		if (null != datetime) {
			String dttm = includeTime ? dateTimePattern : datePattern;
			return DateTimeFormatter.ofPattern(dttm).format(datetime);
		}
		return "";
	}

	/**
	 * Renders an Instant as {@code "dd MMM yyyy, HH:mm:ss"} in system local time. Returns {@code ""} for {@code null}.
	 *
	 * @param instant the instant
	 * @return the formatted string
	 */
	public static String formatInstantLong(Instant instant) {
		if (instant == null) {
			return "";
		}
		// The default locale decides the month abbreviation.
		return DateTimeFormatter.ofPattern("dd MMM yyyy, HH:mm:ss", Locale.getDefault())
				.withZone(TimeZone.getDefault().toZoneId()).format(instant);
	}

	/**
	 * Returns the whole days elapsed since {@code date}, taken modulo 365.
	 *
	 * @param date the starting point
	 * @return whole days elapsed, taken modulo 365
	 */
	public static long daysSince(Date date) {
		long startTime = date.getTime();
		Date currentDate = new Date();
		long endTime = currentDate.getTime();
		// A future date gives a negative count, because % keeps the sign. For example, 400 days
		// gives 35.
		long diff = endTime - startTime;

		final long MS_IN_DAY = 24L * 60 * 60 * 1000;
		long days = diff / MS_IN_DAY;

		return days % 365;
	}

	/** Null-safe comparator for {@link Instant}; null sorts last. */
	public static int compareNullableInstants(Instant a, Instant b) {
		if (a == null && b == null)
			return 0;
		// A null instant sorts after any non-null one.
		if (a == null)
			return 1; // nulls last
		if (b == null)
			return -1;
		return a.compareTo(b);
	}
}
