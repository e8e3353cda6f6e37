/*
 * Refreshes each collection in the status panel, then shows the error if the task failed.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.connlist.CollectionNode;
import t3.utils.tasks.base.AbstractTask;

class RefreshCollectionsTask extends AbstractTask {
	RefreshCollectionsTask(MongoApp owner, List collections) {
		this.owner = owner;
		this.collections = collections;
	}

	@Override
	public void run() {
		// The refresh runs before the failure check, so collections are refreshed even when the
		// task failed.
		for (CollectionNode collection : (List<CollectionNode>) collections) {
			owner.appWindow.getStatusPanel().refreshCollection(collection);
		}
		if (hasFailed()) {
			owner.appWindow.showCollectionError(getError());
		}
	}

	final MongoApp owner;
	final List collections;
}
