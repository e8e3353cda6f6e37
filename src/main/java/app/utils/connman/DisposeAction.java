package app.utils.connman;

/**
 * Runs when a progress dialog is disposed, however it was closed.
 */
@FunctionalInterface
public interface DisposeAction extends Runnable {
}
