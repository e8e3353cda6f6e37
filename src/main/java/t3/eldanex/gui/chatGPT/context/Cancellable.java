package t3.eldanex.gui.chatGPT.context;

/**
 * Represents an in-flight operation that can be cancelled.
 */
interface Cancellable {
    /**
     * Cancels the operation.
     */
    void cancel();
}
