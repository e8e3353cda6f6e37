package app.eldanex.gui;

import app.utils.connman.Connection2;

/**
 * A database of a connection that a tree action, tab or notification is about.
 */
public class ActionTarget {
	private final Connection2 connection;
	private final String databaseName;

	public ActionTarget(Connection2 connection, String databaseName) {
		this.connection = connection;
		this.databaseName = databaseName;
	}

	public Connection2 getConnection() {
		return connection;
	}

	public String getDatabaseName() {
		return databaseName;
	}
}
