package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;

/**
 * The connection, and as far as selected the database and the collection, that a tab opened from
 * the tree works on (either node may be null).
 */
record NavigationTarget(MongoServerConnection connection, DatabaseNode databaseNode, CollectionNode collectionNode) {

	/**
	 * These getters return the same fields as the record's own accessors. Connection may be null
	 * too.
	 */
	MongoServerConnection getConnection() {
		return connection;
	}

	DatabaseNode getDatabaseNode() {
		return databaseNode;
	}

	CollectionNode getCollectionNode() {
		return collectionNode;
	}
}
