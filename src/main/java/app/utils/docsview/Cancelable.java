package app.utils.docsview;

/**
 * Optional progress and cancellation hooks of a long-running task.
 */
public interface Cancelable {

    /**
     * @return true if the task started executing
     */
    default boolean isRunning() { return false;}

    /**
     * @return true if the task completed execution
     */
    default boolean isFinished() { return false;}

    /**
     * Does nothing by default; tasks that cannot be stopped need not override it.
     */
    default void cancel(){ }


    /**
     * @return a progress metric that increases over time to indicate how much of the work is already done
     */
    default long getProgress(){ return 0L;}

    /**
     * @return the value that the progress metric will reach when the task completes
     * 0 if the task length cannot be determined in advance.
     */
    default long getTotal(){ return 0L;}
}
