package app.utils.connman;

/**
 * Runs when the user dismisses a progress dialog (close box, Escape, OK or Cancel).
 */
@FunctionalInterface
public interface CloseAction extends Runnable {
}
