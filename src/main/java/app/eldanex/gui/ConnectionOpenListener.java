/*
 * A menu listener that, when chosen, asks the app window's event hub to show the info of the one
 * server entry it was built for.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.model.ServerEntry;

/**
 * Opens the build info of one server of the connection.
 */
class ConnectionOpenListener extends SelectionAdapter {
	final MainMenuBuilder owner;
	/**
	 * Fixed at construction, so one listener is made for each server entry.
	 */
	final ServerEntry server;

	ConnectionOpenListener(MainMenuBuilder owner, ServerEntry server) {
		this.owner = owner;
		this.server = server;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.appWindow.getEventHub().openServerInfo(server);
	}
}
