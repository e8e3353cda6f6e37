package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Summarizes the settings a 3T Lens export does not apply and reports the names under which
 * 3T Lens stores the exported files.
 */
public final class ExportAdvisor implements TaskNotes {

    private static final WarningTemplate exportNotice = new WarningTemplate(
            "export unit",
            "Some settings of this export are not applied by 3T Lens:");
    private static final String storageNotice = "3T Lens stores the exports in its storage under these names"
            + " and replaces any files with the same names:";
    private static final String clashNotice = "Tasks with the same file name replace each other's file.";

    @Override
    public String getKind() {
        return "export";
    }

    /**
     * Reports any dropped settings and the names under which 3T Lens stores the exports.
     *
     * @param success the resolved request
     */
    @Override
    public Optional summarize(LensSuccess success) {
        int taskCount = success.tasks().size();
        List messages = exportNotice.startWarnings(taskCount, success.notes());
        // The storage message is always added, so this summary is never empty, unlike the
        // comparison summary.
        messages.add(storageMessage(taskCount, distinctDestinations(success.tasks())));

        return Optional.of(WarningTemplate.join(messages));
    }

    /**
     * Directs the user to the 3T Lens monitor and names the stored files.
     *
     * @param tasks the export units that were created
     */
    @Override
    public String monitorMessage(List tasks) {
        String intro = tasks.size() == 1
                ? "Monitor it in 3T Lens. It stores the export as:"
                : "Monitor them in 3T Lens. They store the exports as:";

        return intro + joinLines(distinctDestinations(tasks));
    }

    /**
     * For example, three tasks with two distinct names list both names and then add the clash
     * notice.
     */
    private static String storageMessage(int taskCount, List destinations) {
        String message = destinations.size() == 1
                ? "3T Lens stores the export in its storage as " + destinations.get(0)
                + " and replaces any file with that name."
                : storageNotice + joinLines(destinations);
        // More tasks than distinct names means some tasks share a file name.
        if (taskCount > destinations.size()) {
            message += "\n" + clashNotice;
        }

        return message;
    }

    /**
     * A single item stays on the intro line after a space; several items each get their own line.
     * For example, ["a.csv"] gives " a.csv" and ["a.csv", "b.csv"] gives "\na.csv\nb.csv".
     */
    private static String joinLines(List lines) {
        String separator = lines.size() == 1 ? " " : "\n";

        return separator + String.join("\n", lines);
    }

    /**
     * Stream distinct keeps the first-seen order, so destinations are listed in task order with
     * repeats removed.
     */
    private static List distinctDestinations(List tasks) {
        return ((List<ExportTask>) tasks).stream()
                .map(ExportTask::destination)
                .distinct()
                .toList();
    }
}
