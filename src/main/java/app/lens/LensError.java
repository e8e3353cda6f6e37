package app.lens;

/**
 * A request that can't be saved on the remote server; the message is shown to the user as is.
 */
public record LensError(String message) implements LensResult {
}
