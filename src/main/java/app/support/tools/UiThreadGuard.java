package app.support.tools;

import java.util.function.BooleanSupplier;

import org.eclipse.swt.widgets.Display;

/**
 * Guards collection code against being run on the SWT UI thread, where blocking while a command
 * runs freezes the window.
 */
public final class UiThreadGuard {

	private UiThreadGuard() {
	}

	/**
	 * Fails loudly if the current thread is the SWT UI thread.
	 *
	 * @param operation what is about to be collected, for the error message.
	 */
	public static void assertOffUiThread(String operation) {
		// The real check asks SWT. assertOffThread takes the test as a supplier, so the check can
		// also run where there is no display.
		assertOffThread(operation, UiThreadGuard::isUiThread);
	}

	/**
	 * Fails loudly if {@code isUiThread} reports the UI thread.
	 *
	 * @param operation what is about to be collected, for the error message.
	 * @param isUiThread true when the current thread is the UI thread.
	 */
	public static void assertOffThread(String operation, BooleanSupplier isUiThread) {
		if (isUiThread.getAsBoolean()) {
			throw new IllegalStateException(
					operation + " blocks while it collects and must not run on the UI thread.");
		}
	}

	private static boolean isUiThread() {
		try {
			// Display.getCurrent() is non-null only on a thread that owns a display.
			return Display.getCurrent() != null;
		} catch (LinkageError exception) {
			// SWT cannot be loaded: there is no UI thread.
			return false;
		}
	}
}
