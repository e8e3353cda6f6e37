package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/**
 * The collection whose validator is read and then saved again once the editor closes.
 */
record ValidatorCollection(MongoServerConnection connection, String databaseName, String collectionName) {

	/**
	 * Plain getters beside the record accessors; each returns the same component.
	 */
	MongoServerConnection getConnection() {
		return connection;
	}

	String getDatabaseName() {
		return databaseName;
	}

	String getCollectionName() {
		return collectionName;
	}
}
