package t3.eldanex.gui.documents;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;

/**
 * A tab that shows the documents of a collection or view, told when that collection or view is
 * renamed or changed elsewhere, so that it can follow.
 */
public interface DocumentViewListener {

	/**
	 * collection identifies the renamed collection or view; newName is the name it has now.
	 */
	void onCollectionRenamed(MongoServerConnection connection, DatabaseNode database, RevealTarget collection, String newName);

	/**
	 * Names the collection by plain database and collection names.
	 */
	void onCollectionChanged(MongoServerConnection connection, String databaseName, String collectionName);
}
