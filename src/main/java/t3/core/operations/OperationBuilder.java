/*
 * Collects the parts of an Operation through chained setters, each call replacing the earlier
 * value, and build() makes the record from what is set. Unset parts give an Update with an empty
 * filter, not read-only, and a null connection, database and collection; the filter Document goes
 * into the record as the same instance, not a copy.
 */
package t3.core.operations;

import org.bson.Document;

import app.utils.connman.MongoServerConnection;

/**
 * Builds an {@link Operation}.
 */
public class OperationBuilder {

	private MongoServerConnection client;
	private String database;
	private String collection;
	private ActionType action = ActionType.Update;
	private Document filter = new Document();
	private boolean readOnly;

	public OperationBuilder client(MongoServerConnection client) {
		this.client = client;
		return this;
	}

	public OperationBuilder database(String database) {
		this.database = database;
		return this;
	}

	public OperationBuilder collection(String collection) {
		this.collection = collection;
		return this;
	}

	public OperationBuilder action(ActionType action) {
		this.action = action;
		return this;
	}

	public OperationBuilder filter(Document filter) {
		this.filter = filter;
		return this;
	}

	public OperationBuilder readOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public Operation build() {
		return new Operation(client, database, collection, action, filter, readOnly);
	}
}
