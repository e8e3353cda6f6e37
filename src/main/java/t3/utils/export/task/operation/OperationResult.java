package t3.utils.export.task.operation;

/**
 * The counts of a finished (or stopped) import or export run.
 */
public class OperationResult {

    /**
     * The counts are ints; OperationJob cuts its long counts to int.
     */
    private final int totalCount;
    private final int skippedCount;
    private final int replacedCount;
    private final String message;

    public OperationResult(int totalCount, int skippedCount, int replacedCount, String message) {
        this.totalCount = totalCount;
        this.skippedCount = skippedCount;
        this.replacedCount = replacedCount;
        this.message = message;
    }

    /** The documents read. */
    public int getTotalCount() {
        return totalCount;
    }

    /**
     * OperationJob always passes 0.
     */
    public int getSkippedCount() {
        return skippedCount;
    }

    /**
     * OperationJob fills this in only when the sink is a MongoWriter, and leaves it 0 otherwise.
     */
    public int getReplacedCount() {
        return replacedCount;
    }

    /** A note from the writer (e.g. about embedded documents in CSV), or null. */
    public String getMessage() {
        // The message may run over several lines.
        return message;
    }
}
