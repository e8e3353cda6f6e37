/*
 * Background call that sets the hidden flag of one index through the tab's IndexService. It
 * returns the requested flag so that the callback can word its message.
 */
package t3.eldanex.gui.index;

import java.util.concurrent.Callable;

import t3.eldanex.gui.index.model.IndexItem;

/** Hides or unhides an index in the background. */
class HideIndexTask implements Callable<Boolean> {

	final IndexManagerTab tab;
	final IndexItem index;
	final boolean hidden;

	HideIndexTask(IndexManagerTab tab, IndexItem index, boolean hidden) {
		this.tab = tab;
		this.index = index;
		this.hidden = hidden;
	}

	@Override
	public Boolean call() {
		// Connection, database and collection are read from the tab when the task runs.
		tab.indexService.hideIndex(tab.connection, tab.database, tab.collection, index.getName(), hidden);
		return hidden;
	}
}
