/*
 * Refreshes all items in the status panel at once, then shows the task's error if it failed.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.tasks.base.AbstractTask;

class RefreshListTask extends AbstractTask {
	RefreshListTask(MongoApp owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public void run() {
		owner.appWindow.getStatusPanel().refreshItems(items);
		if (hasFailed()) {
			owner.appWindow.showCollectionError(getError());
		}
	}

	final MongoApp owner;
	final List items;
}
