package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.ConnectionSettings;

/**
 * Connects to one of the recent connections listed under the toolbar's Connect drop-down.
 */
class RecentConnectionListener extends SelectionAdapter {
	/**
	 * Kept per listener, so each drop-down item connects to its own entry.
	 */
	final ConnectionSettings connection;

	RecentConnectionListener(ConnectionSettings connection) {
		this.connection = connection;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The window is read from the shared static field at click time.
		GlobalToolBar.appWindow.getMongoApp().connect(connection, true);
	}
}
