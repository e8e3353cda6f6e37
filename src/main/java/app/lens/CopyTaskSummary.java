/*
 * Builds the user-facing notes for one or more copy tasks. summarize puts the settings notice
 * first, then where documents are inserted together with the duplicate-_id behaviour, then the
 * memory and timeout note; monitorMessage lists the target collections. Targets are compared as
 * database.collection strings with duplicates removed, and the helpers pick singular or plural
 * wording from the counts.
 */
package app.lens;

import java.util.List;
import java.util.Optional;

public final class CopyTaskSummary implements TaskNotes {

    private static final WarningTemplate SETTINGS_NOTICE =
            new WarningTemplate("export unit", "Some settings of this copy are not applied by 3T Lens:");

    private static final String REPEAT_RUN_WARNING =
            "It stops at the first document whose _id already exists there "
                    + "and keeps the documents copied before it, "
                    + "so running the task again fails until the target is emptied.";

    private static final String REPEAT_RUN_GROUP_WARNING =
            "Each task stops at the first document whose _id already exists in its target "
                    + "and keeps the documents copied before it, "
                    + "so running a task again fails until its target is emptied.";

    private static final String SHARED_TARGET_WARNING =
            "Tasks with the same target also stop at documents another of them has already copied there.";

    private static final String PROJECTION_ID_WARNING =
            "A projection that leaves out _id gives the copied documents new _ids, "
                    + "so each run of such a task adds the documents again instead of stopping.";

    private static final String PROJECTION_ID_SHORT_WARNING =
            "The projection leaves out _id, so the copied documents get new _ids and each run adds them again.";

    private static final String MEMORY_TIMEOUT_WARNING =
            "3T Lens loads all matching documents into memory, so very large copies can fail. "
                    + "It also stops a run after 30 minutes, the default timeout of a task, "
                    + "and keeps the documents copied by then. "
                    + "You can change the timeout of the task in 3T Lens.";

    // TaskNotes

    @Override
    public String getKind() {
        return "copy";
    }

    @Override
    public Optional<String> summarize(LensSuccess result) {
        List<String> warnings = SETTINGS_NOTICE.startWarnings(result.tasks().size(), result.notes());
        // The raw cast relies on every task in the result being a CopyTask.
        warnings.add(describeInserts((List) result.tasks()));
        warnings.add(MEMORY_TIMEOUT_WARNING);
        return Optional.of(WarningTemplate.join(warnings));
    }

    @Override
    public String monitorMessage(List tasks) {
        String intro = tasks.size() == 1
                ? "Monitor it in 3T Lens. It copies to:"
                : "Monitor them in 3T Lens. They copy to:";
        return intro + formatCollections(targetCollections(tasks));
    }

    // helpers

    private static String describeInserts(List<CopyTask> tasks) {
        List<String> targets = targetCollections(tasks);
        // One target is named inline and the duplicate text follows on the same line; several
        // targets are listed one per line and the duplicate text starts on a new line.
        String where = targets.size() == 1
                ? "3T Lens adds the documents to " + targets.get(0) + ". "
                : "3T Lens adds the documents to these collections:" + formatCollections(targets) + "\n";
        // A target is shared when there are more tasks than distinct targets, e.g. three tasks
        // writing to a.x, a.x and b.y give two targets, so sharedTarget is true.
        return where + duplicateIdWarning(tasks, tasks.size() > targets.size());
    }

    private static String duplicateIdWarning(List<CopyTask> tasks, boolean sharedTarget) {
        long stripesIds = tasks.stream().filter(CopyTask::excludesId).count();
        // When every task leaves out _id, only the short note is returned, even for shared
        // targets; an empty task list also takes this branch because a count of 0 equals a size of
        // 0.
        if (stripesIds == tasks.size()) {
            return PROJECTION_ID_SHORT_WARNING;
        }

        String fresh = tasks.size() == 1 ? REPEAT_RUN_WARNING : REPEAT_RUN_GROUP_WARNING;
        String stoppedText = sharedTarget ? fresh + "\n" + SHARED_TARGET_WARNING : fresh;
        // With no task leaving out _id only the stop-at-duplicate text is used; with some but not
        // all, the projection note is appended, e.g. two tasks with one leaving out _id give the
        // group text plus PROJECTION_ID_WARNING.
        if (stripesIds == 0) {
            return stoppedText;
        }
        return stoppedText + "\n" + PROJECTION_ID_WARNING;
    }

    private static String formatCollections(List<String> targets) {
        // One target gets a leading space so it follows the sentence, several get a leading
        // newline, e.g. [a.x, b.y] gives a newline, 'a.x', a newline, 'b.y'.
        String prefix = targets.size() == 1 ? " " : "\n";
        return prefix + String.join("\n", targets);
    }

    private static List<String> targetCollections(List<CopyTask> tasks) {
        // distinct keeps the first-seen order, so targets appear in task order.
        return tasks.stream()
                .map(task -> task.targetDatabase() + "." + task.targetCollection())
                .distinct()
                .toList();
    }
}
