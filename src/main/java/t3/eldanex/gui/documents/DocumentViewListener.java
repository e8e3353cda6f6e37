package t3.eldanex.gui.documents;

import app.utils.connman.Connection2;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;

/**
 * A tab that shows the documents of a collection or view, told when that collection or view is
 * renamed or changed elsewhere, so that it can follow.
 */
public interface DocumentViewListener {

	void onCollectionRenamed(Connection2 connection, DatabaseNode database, RevealTarget collection, String newName);

	void onCollectionChanged(Connection2 connection, String databaseName, String collectionName);
}
