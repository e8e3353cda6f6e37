package app.eldanex.gui;

import app.utils.connman.Connection2;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;

/**
 * The connection, and as far as selected the database and the collection, that a tab opened from
 * the tree works on (either node may be null).
 */
record NavigationTarget(Connection2 connection, DatabaseNode databaseNode, CollectionNode collectionNode) {

	Connection2 getConnection() {
		return connection;
	}

	DatabaseNode getDatabaseNode() {
		return databaseNode;
	}

	CollectionNode getCollectionNode() {
		return collectionNode;
	}
}
