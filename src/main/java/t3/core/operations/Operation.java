package t3.core.operations;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;

/**
 * A write to the documents of a collection that a filter selects.
 */
public record Operation(MongoServerConnection client, String database, String collection, ActionType action, Document filter,
		boolean readOnly) {
}
