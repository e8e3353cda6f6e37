/*
 * Background work that writes one index to the server through IndexService and returns the name
 * the service reports. All inputs are fixed at construction, so the task does not read the tab
 * while it runs. When startup is set, as for an edit, an existing index of indexName is dropped
 * first and then the keys and options are created. Drop and create are separate calls, so a
 * failing create leaves the old index already dropped.
 */
package t3.eldanex.gui.index;

import java.util.concurrent.Callable;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.model.IndexOptions;

import app.utils.connman.MongoServerConnection;

/** Creates an index in the background; gives the created index's name. */
class CreateIndexTask implements Callable<String> {

	final IndexService service;
	final MongoServerConnection connection;
	final String database;
	final String collection;
	final boolean startup;
	final String comment;
	final String indexName;
	final Document keys;
	final IndexOptions options;

	CreateIndexTask(IndexService service, MongoServerConnection connection, String database, String collection, boolean startup,
			String comment, String indexName, Document keys, IndexOptions options) {
		this.service = service;
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		this.startup = startup;
		this.comment = comment;
		this.indexName = indexName;
		this.keys = keys;
		this.options = options;
	}

	@Override
	public String call() {
		// The comment is added to the log line only when there is one.
		Logger.info("Creating index {} on {}.{}{}", indexName, database, collection, comment == null ? "" : " (" + comment + ")");
		// An edited index replaces the index of its name, which is dropped first.
		if (startup && service.indexExists(connection, database, collection, indexName)) {
			service.dropIndex(connection, database, collection, indexName);
		}
		return service.createIndex(connection, database, collection, keys, options);
	}
}
