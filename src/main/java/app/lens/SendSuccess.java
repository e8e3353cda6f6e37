package app.lens;

/**
 * A task the remote server created; the id is empty when the server answered none.
 */
public record SendSuccess(String taskId) implements SendResult {
}
