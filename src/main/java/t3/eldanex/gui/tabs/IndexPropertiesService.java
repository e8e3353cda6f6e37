package t3.eldanex.gui.tabs;

import java.util.List;

import app.utils.connman.MongoServerConnection;

/**
 * Reads the properties of an index for its tab in the background and hands them (or the failure)
 * to the tab.
 */
class IndexPropertiesService {

	void readIndexProperties(MongoServerConnection connection, String database, String collection, String indexName, IndexPropertiesTab tab) {
		// One document, labelled with the index name; a failure is shown under the "Index
		// Properties" title.
		connection.getStatsReader().readIndexProperties(database, collection, indexName,
				properties -> tab.showReadDocuments(List.of(properties), List.of("(1) {" + indexName + "}")),
				e -> tab.showFailure("Index Properties", e));
	}
}
