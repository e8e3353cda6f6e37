package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connman.model.ServerEntry;

/**
 * Opens the server status charts of one server of the connection.
 */
class ServerChartsListener extends SelectionAdapter {
	final MainMenuBuilder owner;
	final ServerEntry server;

	ServerChartsListener(MainMenuBuilder owner, ServerEntry server) {
		this.owner = owner;
		this.server = server;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The server is fixed per listener; the owner's window is read at click time.
		owner.appWindow.getEventHub().openStatusCharts(server);
	}
}
