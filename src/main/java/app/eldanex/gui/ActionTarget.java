package app.eldanex.gui;

import app.utils.connman.Connection2;

/**
 * A database of a connection that a tree action, tab or notification is about.
 */
public record ActionTarget(Connection2 connection, String database) {

	public Connection2 getConnection() {
		return connection;
	}

	public String getDatabaseName() {
		return database;
	}
}
