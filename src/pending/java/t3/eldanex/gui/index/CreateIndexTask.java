package t3.eldanex.gui.index;

import java.util.concurrent.Callable;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.model.IndexOptions;

/** Creates an index in the background; gives the created index's name. */
class CreateIndexTask implements Callable<String> {

	final IndexManagerTab tab;
	final boolean startup;
	final String comment;
	final String indexName;
	final Document keys;
	final IndexOptions options;

	CreateIndexTask(IndexManagerTab tab, boolean startup, String comment, String indexName, Document keys, IndexOptions options) {
		this.tab = tab;
		this.startup = startup;
		this.comment = comment;
		this.indexName = indexName;
		this.keys = keys;
		this.options = options;
	}

	@Override
	public String call() {
		Logger.info("Creating index {} on {}.{}{}", indexName, tab.database, tab.collection, comment == null ? "" : " (" + comment + ")");
		// An edited index replaces the index of its name, which is dropped first.
		if (startup && tab.indexService.indexExists(tab.connection, tab.database, tab.collection, indexName)) {
			tab.indexService.dropIndex(tab.connection, tab.database, tab.collection, indexName);
		}
		return tab.indexService.createIndex(tab.connection, tab.database, tab.collection, keys, options);
	}
}
