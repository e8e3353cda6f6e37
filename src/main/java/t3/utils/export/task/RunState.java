package t3.utils.export.task;

/**
 * Only two states exist; there is no separate finished or failed value.
 */
enum RunState {
    /**
     * Task is currently not running
     */
    NOT_RUNNING,
    /**
     * Task is currently running
     */
    RUNNING
}
