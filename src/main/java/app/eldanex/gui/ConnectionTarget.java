package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.TabFolderManager;

/**
 * The database of a connection that a new or changed view belongs to, and the tab area the change
 * came from (where the view's tab opens).
 */
record ConnectionTarget(MongoServerConnection connection, String database, TabFolderManager origin) {

	MongoServerConnection getConnection() {
		return connection;
	}

	TabFolderManager getOrigin() {
		return origin;
	}
}
