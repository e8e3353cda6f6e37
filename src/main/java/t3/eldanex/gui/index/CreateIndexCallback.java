/*
 * Takes the outcome of creating an index from the async runner and hands it back to the tab.
 * Success tells the tab whether the index replaced an edited one or is new, and any failure goes
 * to the tab's error handler with the index.
 */
package t3.eldanex.gui.index;

import t3.eldanex.gui.index.model.IndexDialogResult;
import t3.eldanex.gui.index.model.IndexItem;
import t3.utils.mongo.tasks.AsyncRunner;

/** Shows the created index, or keeps it as a draft when the server refused it. */
class CreateIndexCallback implements AsyncRunner.Callback<String> {

	final IndexManagerTab tab;
	final IndexItem index;
	final String indexName;
	final boolean startup;
	final String comment;

	CreateIndexCallback(IndexManagerTab tab, IndexItem index, String indexName, boolean startup, String comment) {
		this.tab = tab;
		this.index = index;
		this.indexName = indexName;
		this.startup = startup;
		this.comment = comment;
	}

	@Override
	public void onSuccess(String createdName) {
		// Nothing is updated once the tab is closed.
		if (!tab.isDisposed()) {
			// The name the server reports replaces the typed one, which is null when the name
			// field was left blank.
			index.getSpec().setName(createdName);
			tab.onIndexCreated(index, startup ? IndexDialogResult.REPLACED : IndexDialogResult.CREATED, comment);
		}
	}

	@Override
	public void onFailure(Throwable error) {
		tab.onIndexCreationError(error, index);
	}
}
