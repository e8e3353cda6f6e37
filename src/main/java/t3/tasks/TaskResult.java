/*
 * Holds how one task run ended: a success flag, an optional message, and the local time the object
 * was built; toString joins them into one line.
 */
package t3.tasks;

import java.time.LocalDateTime;

/**
 * How a task run ended.
 */
public final class TaskResult {

    private final boolean success;
    private final String message;
    private final LocalDateTime finishedAt;

    public TaskResult(boolean success, String message) {
        this.success = success;
        this.message = message;
        // Taken when the result is built rather than passed in.
        this.finishedAt = LocalDateTime.now();
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public LocalDateTime getFinishedAt() {
        return finishedAt;
    }

    @Override
    public String toString() {
        return (success ? "Succeeded" : "Failed") + " at " + finishedAt + (message == null ? "" : ": " + message);
    }
}
