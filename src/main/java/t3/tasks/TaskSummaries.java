package t3.tasks;

import java.util.List;

import org.apache.commons.math3.util.Pair;

import app.utils.DocumentMessages;

/**
 * The confirmation text of a data masking run: how many masking units it runs.
 */
public final class TaskSummaries {

    private TaskSummaries() {
    }

    /** The message and the number of units, for running now or on a schedule. */
    public static Pair<String, Integer> summarize(List units, boolean scheduling) {
        // A null list counts as zero units, so the message still reads and the returned count is
        // 0.
        int count = units == null ? 0 : units.size();
        // Scheduling only adds a clause to the wording; the count is the same either way.
        String message = "In total, " + DocumentMessages.describeCount(count, "data masking unit") + " will be run"
                + (scheduling ? " when this task is executed" : "") + "." + System.lineSeparator() + System.lineSeparator()
                + "Would you like to continue?";
        return new Pair<>(message, count);
    }
}
