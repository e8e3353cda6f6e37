package t3.eldanex.gui.index;

import t3.utils.gui.connection.MessageDialogs;
import t3.utils.mongo.tasks.AsyncRunner;

/** Lists the indexes again once an index was dropped, or shows why it could not be. */
class DropIndexCallback implements AsyncRunner.Callback<String> {

	final IndexManagerTab tab;

	DropIndexCallback(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void onSuccess(String indexName) {
		if (!tab.isDisposed()) {
			// The dropped index is gone, so nothing stays selected; a null name selects nothing.
			tab.selectedIndex = null;
			tab.refreshIndexes(null);
			tab.statusBar.showMessage("Index " + indexName + " dropped", StatusKind.SUCCESS);
		}
	}

	@Override
	public void onFailure(Throwable error) {
		if (!tab.isDisposed()) {
			MessageDialogs.showException(tab.getShell(), "Drop index", error);
			// Lists again after a failure too, to show the server's state.
			tab.refreshIndexes(null);
		}
	}
}
