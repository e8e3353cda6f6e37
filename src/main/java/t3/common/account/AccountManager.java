package t3.common.account;

import org.eclipse.swt.widgets.Display;

import app.session.SessionManager;

/**
 * The user's account of the Access Manager session. When the account is cleared (the user signs
 * out), the callback runs on the UI thread, so the window can drop what belonged to the account.
 */
public enum AccountManager {

	INSTANCE;

	/**
	 * Volatile because accountCleared() reads it without the lock, from the session listener's
	 * thread.
	 */
	private volatile Runnable accountClearedCallback;
	/**
	 * Guarded by the synchronized setter. The session listener is added only once; later calls
	 * just replace the callback.
	 */
	private boolean listening;

	public synchronized void setAccountClearedCallback(Runnable callback) {
		this.accountClearedCallback = callback;
		if (!listening) {
			listening = true;
			// A sign-out tells the session listeners with no tokens.
			SessionManager.getSessionListeners().add(token -> {
				if (token == null) {
					accountCleared();
				}
			});
		}
	}

	/** Runs the callback on the UI thread, once the display is up. */
	public void accountCleared() {
		// Read once, so a callback replaced in the meantime can't be null between the check and
		// the run.
		Runnable callback = accountClearedCallback;
		if (callback == null) {
			return;
		}
		Display display = Display.getDefault();
		// On the UI thread it runs at once; from any other thread it is queued without waiting.
		if (Thread.currentThread() == display.getThread()) {
			callback.run();
		} else {
			display.asyncExec(callback);
		}
	}
}
