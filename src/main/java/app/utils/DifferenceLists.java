package app.utils;

import app.utils.connman.MongoServerConnection;

/**
 * A connection with, as far as they apply, a database and a collection in it: what a selection in
 * the connection tree or an open collection tab is about (either name may be null).
 */
public final class DifferenceLists {

	/**
	 * Any field may be null, the connection too, as getConnectionId allows.
	 */
	public final MongoServerConnection connection;
	public final String databaseName;
	public final String collectionName;

	public DifferenceLists(MongoServerConnection connection, String databaseName, String collectionName) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	/** The id of the connection; null without one. */
	public java.util.UUID getConnectionId() {
		return connection == null ? null : connection.getId();
	}
}
