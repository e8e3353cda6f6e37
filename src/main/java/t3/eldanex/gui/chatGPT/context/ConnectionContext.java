package t3.eldanex.gui.chatGPT.context;

import app.utils.connman.Connection2;

/** An open connection and the database in it where a collection was found. */
final class ConnectionContext {

	private final Connection2 connection;
	private final CodeSnippet database;

	ConnectionContext(Connection2 connection, CodeSnippet database) {
		this.connection = connection;
		this.database = database;
	}

	Connection2 getConnection() {
		return connection;
	}

	CodeSnippet getDatabase() {
		return database;
	}
}
