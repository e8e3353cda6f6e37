package app.utils.connman;

import org.pmw.tinylog.Logger;

import app.utils.BackgroundTask;

/**
 * Ties a connection store to the running program once the main window is up: its saved list is
 * read in the background, so that the Connect window and the quick-connect shortcuts find it ready.
 */
public final class ConnectionBinder {

	private ConnectionBinder() {
	}

	public static void bind(ConnectionStore store) {
		// Returns at once, and nothing waits for the load.
		new BackgroundTask(() -> {
			// Calling getAllNodes here makes the list read off the UI thread. The count only goes
			// to the log.
			int count = store.getAllNodes().size();
			Logger.debug("{} saved connection entries ready", count);
		}, "ConnectionBinder::load").start();
	}
}
