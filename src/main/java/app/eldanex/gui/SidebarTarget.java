package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/**
 * The database that a users or roles tab opens on, taken from the active tab or the connection
 * tree, and the user or role to select in it first (null for none).
 */
record SidebarTarget(MongoServerConnection connection, String database, String initialName) {

	/**
	 * Getter-style accessor for the connection component of the record.
	 */
	MongoServerConnection getConnection() {
		return connection;
	}
}
