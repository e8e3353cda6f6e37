package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.ConnectionManager;

/**
 * The database of a connection that a new or changed view belongs to, and the tab area the change
 * came from (where the view's tab opens).
 */
record ConnectionTarget(MongoServerConnection connection, String database, ConnectionManager origin) {

	MongoServerConnection getConnection() {
		return connection;
	}

	ConnectionManager getOrigin() {
		return origin;
	}
}
