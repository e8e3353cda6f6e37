package app.lens;

import java.util.List;
import java.util.Optional;

/**
 * Warns about import settings 3T Lens does not apply and names the files the 3T Lens server must be able to read.
 */
public final class ImportAdvisor implements TaskNotes {

    @Override
    public String getKind() {
        return "import";
    }

    /**
     * Warns only when some file settings of the request have something to report.
     *
     * @param success the resolved request
     */
    @Override
    public Optional summarize(LensSuccess success) {
        // Without warnings nothing is reported, so an import adds no summary.
        if (FileWarnings.hasWarnings(success)) {
            return Optional.of(FileWarnings.buildWarning(success));
        }

        return Optional.empty();
    }

    /**
     * Directs the user to the 3T Lens monitor and names the files the 3T Lens server must be able to read.
     *
     * @param tasks the import units that were created
     */
    @Override
    public String monitorMessage(List tasks) {
        // Singular or plural follows the task count, not the number of distinct file names.
        String intro = tasks.size() == 1 ? "Monitor it in 3T Lens. It runs" : "Monitor them in 3T Lens. They run";

        return intro + " only if the 3T Lens server can read:" + joinLines(tasks);
    }

    /**
     * One distinct name goes on the intro line after a space. Several names each get their own
     * line, in first-seen order.
     */
    private static String joinLines(List tasks) {
        var names = ((List<ImportTask>) tasks).stream()
                .map(ImportTask::source)
                .distinct()
                .toList();
        String separator = names.size() == 1 ? " " : "\n";

        return separator + String.join("\n", names);
    }
}
