package t3.eldanex.gui.chatGPT.context;

import app.utils.connman.MongoServerConnection;

/** An open connection and the database in it where a collection was found. */
final class ConnectionContext {

	private final MongoServerConnection connection;
	private final CodeSnippet database;

	/**
	 * Both references are stored as given, with no checks and no copies.
	 */
	ConnectionContext(MongoServerConnection connection, CodeSnippet database) {
		this.connection = connection;
		this.database = database;
	}

	MongoServerConnection getConnection() {
		return connection;
	}

	CodeSnippet getDatabase() {
		return database;
	}
}
