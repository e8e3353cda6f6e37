package app.utils.docsview;

import app.utils.connman.MongoServerConnection;
import t3.collection.history.HistoryOptions;

/**
 * Builds the collection-history options the edit dialogs and operations of one collection use.
 */
final class ExecutorFactory {

	private ExecutorFactory() {
	}

	static HistoryOptions forCollection(MongoServerConnection connection, String database, String collection) {
		// Writable only with a connection and while masking is off for it, so a null connection is
		// read-only.
		boolean writable = connection != null && !MaskingHelpers.isConnected(connection);
		return new HistoryOptions(connection, database, collection, writable);
	}
}
