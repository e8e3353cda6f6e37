package app.lens;

/**
 * A task that was not sent or not accepted, with the reason that can be shown as is.
 */
public record SendFailure(String reason) implements SendResult {
}
