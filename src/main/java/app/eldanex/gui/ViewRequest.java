package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.DTabFolder;

/** What a SQL tab is opened on: the window, the tab folder, and the collection of the connection. */
record ViewRequest(AppWindow getAppWindow, DTabFolder getInfo, MongoServerConnection getConnectionId, String database,
		String collection) {
}
