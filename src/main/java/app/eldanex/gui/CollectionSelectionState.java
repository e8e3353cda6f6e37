package app.eldanex.gui;

import java.util.List;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.CollectionNode;

/**
 * What a selection of collections allows: one connection, one collection, no other items, no
 * remote or flagged connection.
 */
record CollectionSelectionState(boolean singleConnection, boolean singleCollection, boolean onlyCollections,
		List<CollectionNode> collections, boolean noneRemote, boolean noneFlagged, MongoServerConnection connection) {
}
