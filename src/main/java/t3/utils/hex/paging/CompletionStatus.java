package t3.utils.hex.paging;

/**
 * Describes the terminal state of a single page fetch operation.
 */
enum CompletionStatus {

    /** The page was collected completely. */
    COMPLETED,

    /** The task was cancelled or interrupted before the page filled up. */
    ABORTED,

    /** A failure occurred during the page fetch. */
    FAILED
}
