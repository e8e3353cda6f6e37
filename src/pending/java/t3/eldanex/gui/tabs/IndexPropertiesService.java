package t3.eldanex.gui.tabs;

import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import app.utils.BackgroundTask;
import app.utils.connman.Connection2;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;

/**
 * Reads the properties of one index in the background: its definition as listIndexes gives it,
 * with its size (collStats indexSizes) and its use since the server started ($indexStats) where
 * the server tells them.
 */
class IndexPropertiesService {

	void readIndexProperties(Connection2 connection, String database, String collection, String indexName, IndexPropertiesTab tab) {
		new BackgroundTask(() -> {
			Document properties;
			try {
				properties = read(connection.getDatabase(database), collection, indexName);
			} catch (RuntimeException e) {
				Logger.warn(e, "Cannot read the properties of index {} of {}.{}", indexName, database, collection);
				tab.showFailure("Index Properties", e);
				return;
			}
			DocumentAttribute document = JsonDocumentReader.fromDocument(properties);
			tab.showReadDocuments(List.of(document), List.of("(1) {" + indexName + "}"));
		}, "IndexProperties " + indexName).start();
	}

	static Document read(MongoDatabase db, String collection, String indexName) {
		MongoCollection<Document> coll = db.getCollection(collection);
		Document properties = null;
		for (Document index : coll.listIndexes()) {
			if (indexName.equals(index.getString("name"))) {
				properties = new Document(index);
			}
		}
		if (properties == null) {
			throw new MongoException("Index '" + indexName + "' does not exist on " + db.getName() + "." + collection);
		}
		// Size and use are extras: a server that does not tell them still shows the definition.
		try {
			Document sizes = db.runCommand(new Document("collStats", collection)).get("indexSizes", Document.class);
			if (sizes != null && sizes.get(indexName) != null) {
				properties.append("size", sizes.get(indexName));
			}
		} catch (MongoException e) {
			Logger.debug("No index size for {}: {}", indexName, e.getMessage());
		}
		try {
			for (Document stats : coll.aggregate(List.of(new Document("$indexStats", new Document())))) {
				if (indexName.equals(stats.getString("name")) && stats.get("accesses") != null) {
					properties.append("accesses", stats.get("accesses"));
				}
			}
		} catch (MongoException e) {
			Logger.debug("No index usage for {}: {}", indexName, e.getMessage());
		}
		return properties;
	}
}
