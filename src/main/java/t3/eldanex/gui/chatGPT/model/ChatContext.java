package t3.eldanex.gui.chatGPT.model;

import java.util.UUID;

/** The collection a schema was scanned from: its connection, database and name. */
public record ChatContext(UUID connectionId, String connectionName, String database, String collection) {

	/**
	 * Record equality covers all four parts, so the same collection under a renamed connection is
	 * a different context.
	 */
	public UUID getConnectionId() {
		return connectionId;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public String getDatabaseName() {
		return database;
	}

	public String getCollectionName() {
		return collection;
	}
}
