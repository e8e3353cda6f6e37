package t3.eldanex.gui.index;

import java.util.concurrent.Callable;

/** Drops the tab's selected index in the background; gives its name. */
class DropIndexTask implements Callable<String> {

	final IndexManagerTab tab;
	final String indexName;

	DropIndexTask(IndexManagerTab tab) {
		this.tab = tab;
		// The name is taken at construction, so a later change of selection does not change what
		// is dropped; selectedIndex must be set.
		this.indexName = tab.selectedIndex.getName();
	}

	@Override
	public String call() {
		tab.indexService.dropIndex(tab.connection, tab.database, tab.collection, indexName);
		return indexName;
	}
}
