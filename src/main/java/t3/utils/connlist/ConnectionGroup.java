package t3.utils.connlist;

import java.util.List;

import app.utils.connman.MongoServerConnection;

/**
 * A collection (or a database, with no collection name) of a connection that a tab is opened on,
 * with an optional list of items to hand to it (documents to paste, for instance), kept as given.
 */
public class ConnectionGroup {
	MongoServerConnection connection;
	String databaseName;
	String collectionName;
	List items;

	public ConnectionGroup(MongoServerConnection connection, String databaseName, String collectionName, List items) {
		this.connection = connection;
		this.databaseName = databaseName;
		this.collectionName = collectionName;
		this.items = items;
	}

	public MongoServerConnection getConnection() {
		return connection;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public List getItems() {
		return items;
	}
}
