package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.ConnectionInfo2;

/** What a SQL tab is opened on: the window, the tab folder, and the collection of the connection. */
record ViewRequest(AppWindow getAppWindow, ConnectionInfo2 getInfo, MongoServerConnection getConnectionId, String database,
		String collection) {
}
