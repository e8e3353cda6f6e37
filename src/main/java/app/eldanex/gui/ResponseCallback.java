package app.eldanex.gui;

import app.utils.connman.Connection2;

/**
 * The collection whose validator is read and then saved again once the editor closes.
 */
record ResponseCallback(Connection2 connection, String databaseName, String collectionName) {

	Connection2 getConnection() {
		return connection;
	}

	String getDatabaseName() {
		return databaseName;
	}

	String getCollectionName() {
		return collectionName;
	}
}
