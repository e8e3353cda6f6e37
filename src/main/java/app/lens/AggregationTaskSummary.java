/*
 * Builds the user-facing notes for an aggregation task. summarize starts from the shared settings
 * notice, adds where the pipeline runs and that every run writes its results again, then the
 * timeout note, and joins them into one text. monitorMessage returns fixed text that does not
 * depend on the tasks passed in.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

public final class AggregationTaskSummary implements TaskNotes {

    private static final WarningTemplate SETTINGS_NOTICE =
            new WarningTemplate("aggregation", "Some settings of this aggregation are not applied by 3T Lens:");

    static final String TIMEOUT_WARNING =
            "3T Lens stops a run after 30 minutes, the default timeout of a task, and"
                    + " reports it as failed. A $merge stage may have written part of the results"
                    + " by then. You can change the timeout of the task in 3T Lens.";

    // TaskNotes

    @Override
    public String getKind() {
        return "aggregation";
    }

    @Override
    public Optional<String> summarize(LensSuccess result) {
        // Only the first task is read, so the result must hold at least one task and the first
        // must be an AggregationTask, or the get or the cast fails.
        AggregationTask task = (AggregationTask) result.tasks().get(0);
        // The list returned here is added to below, so the notice text always comes before the
        // source and timeout notes.
        List<String> warnings = SETTINGS_NOTICE.startWarnings(result.tasks().size(), result.notes());
        warnings.add("3T Lens runs the aggregation on " + describeSource(task)
                + " when the task runs. Its final $out or $merge stage writes the results, so"
                + " every run writes them again.");
        warnings.add(TIMEOUT_WARNING);
        return Optional.of(WarningTemplate.join(warnings));
    }

    @Override
    public String monitorMessage(List tasks) {
        return "Monitor it in 3T Lens. Once it has run, its results are in the collection"
                + " that the final $out or $merge stage writes to.";
    }

    // helpers

    private static String describeSource(AggregationTask task) {
        // Gives the source as database.collection, e.g. sales and orders give sales.orders.
        return task.database() + "." + task.collection();
    }
}
