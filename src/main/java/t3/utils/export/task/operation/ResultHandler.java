package t3.utils.export.task.operation;

/**
 * Work to do when a run ends (e.g. refresh a view).
 */
@FunctionalInterface
public interface ResultHandler {
    /**
     * The handler gets no result, so one that needs a result must capture it.
     */
    void handle();
}
