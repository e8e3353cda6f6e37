/*
 * Holds the settings of a one-off or recurring run and works out the next run time from them.
 * Callers set the fields through the setters and the live weekday and month-day sets, check them
 * with validate, then ask nextRun for the first time after a given moment. ONCE and INTERVAL are
 * computed inline, the day-based modes scan days through matchingDay, and CRON is handed to the
 * cron parser; the optional end date then cuts off every mode. describe turns the same settings
 * into a short label.
 */
package t3.tasks;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.TreeSet;

/**
 * When a task runs by itself: once at a time, every N minutes or hours, daily, on weekdays or on
 * days of the month at a time, or by a cron expression; between a start date and an optional end
 * date.
 */
public class TaskSchedule {

    public enum Mode {
        ONCE, INTERVAL, DAILY, WEEKLY, MONTHLY, CRON
    }

    private boolean enabled = true;
    private Mode mode = Mode.DAILY;
    /**
     * Defaults to the current minute, with the seconds dropped.
     */
    private LocalDateTime start = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
    private LocalDate end;
    private LocalTime time = LocalTime.of(0, 0);
    /** Minutes between runs of an INTERVAL schedule. */
    private int intervalMinutes = 60;
    /** 1 = Monday .. 7 = Sunday. */
    private Set<Integer> weekdays = new TreeSet<>();
    /** 1..31, and 0 for the last day of the month. */
    private Set<Integer> monthDays = new TreeSet<>();
    private String cron = "";

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public LocalDateTime getStart() {
        return start;
    }

    public void setStart(LocalDateTime start) {
        this.start = start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public void setEnd(LocalDate end) {
        this.end = end;
    }

    public LocalTime getTime() {
        return time;
    }

    public void setTime(LocalTime time) {
        this.time = time;
    }

    public int getIntervalMinutes() {
        return intervalMinutes;
    }

    public void setIntervalMinutes(int intervalMinutes) {
        this.intervalMinutes = intervalMinutes;
    }

    /**
     * Returns the set itself and has no setter, so callers change the weekdays in place.
     */
    public Set<Integer> getWeekdays() {
        return weekdays;
    }

    public Set<Integer> getMonthDays() {
        return monthDays;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    /** Why the schedule cannot be used, or null when it can. */
    public String validate() {
        return switch (mode) {
            // Besides giving the message, this check keeps the INTERVAL step in nextRun from
            // dividing by zero.
            case INTERVAL -> intervalMinutes < 1 ? "The interval must be at least one minute." : null;
            case WEEKLY -> weekdays.isEmpty() ? "Pick at least one weekday." : null;
            case MONTHLY -> monthDays.isEmpty() ? "Pick at least one day of the month." : null;
            case CRON -> {
                try {
                    CronExpression.parse(cron);
                    yield null;
                } catch (IllegalArgumentException e) {
                    // The parser's IllegalArgumentException message becomes the reason shown.
                    yield e.getMessage();
                }
            }
            default -> null;
        };
    }

    /** The first run after the given moment, or null when the schedule has no more runs. */
    public LocalDateTime nextRun(LocalDateTime after) {
        if (!enabled) {
            return null;
        }
        // Before the start, the scan begins one minute earlier so a run at exactly the start time
        // counts. For example, a start of 08:00 with time 08:00 gives from 07:59, and the 08:00
        // run qualifies.
        LocalDateTime from = after.isBefore(start) ? start.minusMinutes(1) : after;
        LocalDateTime next = switch (mode) {
            case ONCE -> start.isAfter(after) ? start : null;
            case INTERVAL -> {
                // Whole intervals elapsed plus one gives the first step strictly after from. With
                // start 10:00 and interval 30, from 10:45 gives 45/30+1 = 2, so 11:00; from 10:30
                // also gives 2.
                long steps = from.isBefore(start) ? 0 : ChronoUnit.MINUTES.between(start, from) / intervalMinutes + 1;
                yield start.plusMinutes(steps * intervalMinutes);
            }
            case DAILY -> matchingDay(from, d -> true);
            case WEEKLY -> matchingDay(from, d -> weekdays.contains(d.getDayOfWeek().getValue()));
            // Day 0 matches the last day of each month, so in a 30-day month both 0 and 30 pick
            // the 30th.
            case MONTHLY -> matchingDay(from, d -> monthDays.contains(d.getDayOfMonth())
                    || (monthDays.contains(0) && d.getDayOfMonth() == d.lengthOfMonth()));
            case CRON -> CronExpression.parse(cron).next(from);
        };
        // The end date is inclusive: a run that falls on the end date itself is kept.
        if (next != null && end != null && next.toLocalDate().isAfter(end)) {
            return null;
        }
        return next;
    }

    private LocalDateTime matchingDay(LocalDateTime after, java.util.function.Predicate<LocalDate> day) {
        LocalDate date = after.toLocalDate();
        // Scans at most 400 days from the date of after, which is more than a year, so any chosen
        // weekday or month day that occurs at all comes up; if none matches, there is no next run.
        for (int i = 0; i < 400; i++, date = date.plusDays(1)) {
            LocalDateTime candidate = date.atTime(time);
            // The candidate must be strictly after, so on the current day a time that has already
            // passed moves on to the next matching day.
            if (candidate.isAfter(after) && day.test(date)) {
                return candidate;
            }
        }
        return null;
    }

    /** e.g. "Daily at 02:00", "Every 30 minutes", "Mon, Fri at 08:15". */
    public String describe() {
        return switch (mode) {
            case ONCE -> "Once at " + start.toString().replace('T', ' ');
            case INTERVAL -> "Every " + intervalMinutes + " minute(s)";
            case DAILY -> "Daily at " + time;
            // TreeSet order lists the days ascending, and the enum name is cut to three capitals,
            // so 1 and 5 give MON, FRI.
            case WEEKLY -> String.join(", ", weekdays.stream().map(d -> DayOfWeek.of(d).toString().substring(0, 3)).toList()) + " at " + time;
            case MONTHLY -> "Days " + String.join(", ", monthDays.stream().map(d -> d == 0 ? "Last" : d.toString()).toList()) + " at " + time;
            case CRON -> "Cron " + cron;
        };
    }
}
