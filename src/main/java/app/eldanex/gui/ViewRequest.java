package app.eldanex.gui;

import app.utils.connman.Connection2;
import t3.utils.swt.tabs.ConnectionInfo2;

/** What a SQL tab is opened on: the window, the tab folder, and the collection of the connection. */
record ViewRequest(AppWindow getAppWindow, ConnectionInfo2 getInfo, Connection2 getConnectionId, String database,
		String collection) {
}
