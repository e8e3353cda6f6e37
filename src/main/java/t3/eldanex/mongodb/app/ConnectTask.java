/*
 * Completion step for renaming a collection: on success the collection is updated through
 * getFonts(), and the node and its status-panel entry take itemName; on failure the error is
 * shown.
 */
package t3.eldanex.mongodb.app;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.tasks.base.AbstractTask;

class ConnectTask extends AbstractTask {
	ConnectTask(MongoApp owner, CollectionNode target, String itemName, MongoServerConnection connection,
			DatabaseNode item) {
		this.owner = owner;
		this.target = target;
		this.itemName = itemName;
		this.connection = connection;
		this.item = item;
	}

	@Override
	public void run() {
		if (!hasFailed()) {
			owner.appWindow.getFonts().updateCollection(connection, item, target, itemName);
			target.updateName(itemName);
			owner.appWindow.getStatusPanel().renameCollection(target, itemName);
		} else {
			owner.appWindow.showCollectionError(getError());
		}
		// Runs after either branch, so the database is refreshed on both outcomes.
		owner.appWindow.getColours().refreshDatabase(connection, item.getName());
	}

	final MongoApp owner;
	final CollectionNode target;
	final String itemName;
	final MongoServerConnection connection;
	final DatabaseNode item;
}
