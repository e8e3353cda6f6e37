package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/**
 * The connection a server status or server info tab shows, and whether it was opened for that tab
 * alone (a dedicated server), in which case the tab closes it when it goes away.
 */
record StatusTarget(MongoServerConnection connection, boolean ownsConnection) {

	/**
	 * Getter-style accessor for the connection component of the record.
	 */
	MongoServerConnection getConnection() {
		return connection;
	}
}
