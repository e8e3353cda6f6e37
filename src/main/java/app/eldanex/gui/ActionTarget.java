package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/**
 * A database of a connection that a tree action, tab or notification is about.
 */
public record ActionTarget(MongoServerConnection connection, String database) {

	public MongoServerConnection getConnection() {
		return connection;
	}

	/**
	 * The record's database component under a getter name.
	 */
	public String getDatabaseName() {
		return database;
	}
}
