/*
 * Takes the outcome of a hide or unhide from the async runner. Either outcome lists the indexes
 * again with the same index selected by name. Success adds a status message, failure shows a
 * dialog, and a closed tab is left alone.
 */
package t3.eldanex.gui.index;

import t3.eldanex.gui.index.model.IndexItem;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.mongo.tasks.AsyncRunner;

/** Lists the indexes again once an index was hidden or unhidden. */
class HideIndexCallback implements AsyncRunner.Callback<Boolean> {

	final IndexManagerTab tab;
	final IndexItem index;

	HideIndexCallback(IndexManagerTab tab, IndexItem index) {
		this.tab = tab;
		this.index = index;
	}

	@Override
	public void onSuccess(Boolean hidden) {
		if (!tab.isDisposed()) {
			tab.refreshIndexes(index.getName());
			// hidden is the value the task returned, which is the state it requested.
			tab.statusBar.showMessage(Boolean.TRUE.equals(hidden) ? "Index hidden" : "Index unhidden", StatusKind.SUCCESS);
		}
	}

	@Override
	public void onFailure(Throwable error) {
		if (!tab.isDisposed()) {
			MessageDialogs.showException(tab.getShell(), "Hide index", error);
			tab.refreshIndexes(index.getName());
		}
	}
}
