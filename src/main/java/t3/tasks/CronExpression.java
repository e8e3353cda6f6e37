/*
 * Parses the five cron fields into bit sets, one bit for each allowed value, and then searches
 * forward from a moment, skipping whole months, days or hours that cannot match. parse checks the
 * field count and the constructor builds each set through field, while next combines the sets
 * through dayMatches. Malformed numbers and out-of-range values raise IllegalArgumentException.
 */
package t3.tasks;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;

/**
 * A five-field cron expression: minute hour day-of-month month day-of-week. Each field takes "*",
 * numbers, ranges "a-b", lists "a,b" and steps "*&#47;n" or "a-b/n"; day-of-week 0 and 7 are Sunday.
 * When both day fields are restricted, a day matching either runs (as in cron).
 */
public final class CronExpression {

    private final BitSet minutes;
    private final BitSet hours;
    private final BitSet days;
    private final BitSet months;
    private final BitSet weekdays;
    private final boolean anyDay;
    private final boolean anyWeekday;

    private CronExpression(String[] f) {
        minutes = field(f[0], 0, 59, "minute");
        hours = field(f[1], 0, 23, "hour");
        days = field(f[2], 1, 31, "day of month");
        months = field(f[3], 1, 12, "month");
        weekdays = field(f[4], 0, 7, "day of week");
        // Day-of-week 7 is folded onto 0 so that Sunday has one bit: "5-7" sets 5, 6 and 7, and
        // then 0, which dayMatches reads for Sunday.
        if (weekdays.get(7)) {
            weekdays.set(0);
        }
        anyDay = f[2].equals("*");
        anyWeekday = f[4].equals("*");
    }

    public static CronExpression parse(String text) {
        String[] fields = text == null ? new String[0] : text.trim().split("\\s+");
        if (fields.length != 5) {
            throw new IllegalArgumentException("A cron expression has five fields: minute hour day month weekday.");
        }
        return new CronExpression(fields);
    }

    private static BitSet field(String text, int min, int max, String name) {
        BitSet bits = new BitSet();
        for (String part : text.split(",")) {
            int step = 1;
            String range = part;
            int slash = part.indexOf('/');
            if (slash >= 0) {
                step = number(part.substring(slash + 1), 1, max, name);
                range = part.substring(0, slash);
            }
            int from;
            int to;
            if (range.equals("*")) {
                from = min;
                to = max;
            } else if (range.contains("-")) {
                from = number(range.substring(0, range.indexOf('-')), min, max, name);
                to = number(range.substring(range.indexOf('-') + 1), min, max, name);
            } else {
                from = number(range, min, max, name);
                // A single start with a step runs up to the field's maximum: minute "5/20" gives
                // 5, 25 and 45.
                to = slash >= 0 ? max : from;
            }
            if (from > to) {
                throw new IllegalArgumentException("Invalid " + name + " range: " + range);
            }
            for (int v = from; v <= to; v += step) {
                bits.set(v);
            }
        }
        return bits;
    }

    private static int number(String text, int min, int max, String name) {
        try {
            int value = Integer.parseInt(text);
            if (value < min || value > max) {
                throw new IllegalArgumentException("The " + name + " must be between " + min + " and " + max + ": " + text);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid " + name + ": " + text);
        }
    }

    private boolean dayMatches(LocalDateTime t) {
        boolean day = days.get(t.getDayOfMonth());
        // getValue numbers Monday 1 through Sunday 7, and % 7 maps Sunday to 0 to match the bits.
        boolean weekday = weekdays.get(t.getDayOfWeek().getValue() % 7);
        if (anyDay && anyWeekday) {
            return true;
        }
        if (anyDay) {
            return weekday;
        }
        if (anyWeekday) {
            return day;
        }
        // When both fields are restricted, either one may match, so "0 0 1 * 1" runs on the 1st of
        // each month and on every Monday.
        return day || weekday;
    }

    /** The first matching minute after the given moment (within four years), or null. */
    public LocalDateTime next(LocalDateTime after) {
        // Truncating and then adding a minute makes the result strictly later: after 10:30:45 the
        // first candidate is 10:31.
        LocalDateTime t = after.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
        // The four-year window reaches rare days such as 29 February; an expression that never
        // matches, such as "0 0 30 2 *", returns null instead of looping forever.
        LocalDateTime limit = after.plusYears(4);
        while (t.isBefore(limit)) {
            if (!months.get(t.getMonthValue())) {
                // Skipping jumps to the first minute of the next month: 15 March 10:31 becomes 1
                // April 00:00.
                t = t.withDayOfMonth(1).withHour(0).withMinute(0).plusMonths(1);
            } else if (!dayMatches(t)) {
                t = t.withHour(0).withMinute(0).plusDays(1);
            } else if (!hours.get(t.getHour())) {
                t = t.withMinute(0).plusHours(1);
            } else if (!minutes.get(t.getMinute())) {
                t = t.plusMinutes(1);
            } else {
                return t;
            }
        }
        return null;
    }
}
