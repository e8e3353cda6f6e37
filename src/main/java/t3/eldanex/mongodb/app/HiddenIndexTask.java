/*
 * Completion step for hiding an index: on success the first index is updated in the status panel.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.connlist.IndexNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.tasks.base.AbstractTask;

class HiddenIndexTask extends AbstractTask {
	HiddenIndexTask(MongoApp owner, MongoServerConnection connection, List indexes) {
		this.owner = owner;
		this.connection = connection;
		this.indexes = indexes;
	}

	@Override
	public void run() {
		// Any failure is reported as the version requirement message, with the connection's server
		// version appended.
		if (hasFailed()) {
			owner.appWindow.showCollectionError(
					new Exception("Hidden indexes require a MongoDB server of version 4.4 or higher, but the connected server effective version is " +
			connection.getServerVersion()));
		} else {
			// Only the first index is updated; an empty list would make get(0) throw.
			owner.appWindow.getStatusPanel().updateIndex((IndexNode) indexes.get(0));
		}
	}

	final MongoApp owner;
	final MongoServerConnection connection;
	final List indexes;
}
