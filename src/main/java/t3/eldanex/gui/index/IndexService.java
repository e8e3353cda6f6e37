/*
 * Runs a collection's index commands through the connection's database and collection objects.
 * listIndexes joins three reads by index name: the listIndexes documents, which must succeed, and
 * the collStats sizes and $indexStats usage, which may fail and then just leave those values
 * empty. Create, drop and collMod hide let driver exceptions reach the caller. The read helpers
 * and the time-series check turn errors into null, false or empty results instead.
 */
package t3.eldanex.gui.index;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.index.model.IndexItem;
import t3.eldanex.gui.index.model.IndexOptions;

/**
 * The index commands of a collection: listing its indexes with their sizes ({@code collStats})
 * and usage ({@code $indexStats}) where the server reports them, creating, dropping and hiding
 * them.
 */
class IndexService {

	/** The indexes of the collection, or null when they cannot be read. */
	List<IndexItem> listIndexes(MongoServerConnection connection, String database, String collection) {
		// A failed listing is the only failure that makes the whole result null; the two
		// statistics reads below are best effort.
		List<Document> documents = listIndexDocuments(connection, database, collection);
		if (documents == null) {
			return null;
		}
		// Both maps are empty rather than null when the server refuses the command, so the lookups
		// below simply give null.
		Map<String, Number> sizes = indexSizes(connection, database, collection);
		Map<String, Document> usage = indexUsage(connection, database, collection);
		List<IndexItem> indexes = new ArrayList<>();
		for (Document index : documents) {
			String name = index.getString("name");
			Document accesses = usage.get(name);
			// ops is kept only when it is a number of any BSON width, e.g. accesses {ops: 12}
			// gives 12L; a missing entry or a non-number leaves usage null.
			Long ops = accesses != null && accesses.get("ops") instanceof Number number ? number.longValue() : null;
			Date since = accesses != null ? accesses.getDate("since") : null;
			// A null size is turned into 0 by fromIndexDocument.
			indexes.add(IndexItem.fromIndexDocument(index, sizes.get(name), ops, since));
		}
		return indexes;
	}

	/** The listIndexes documents of the collection, or null when they cannot be read. */
	List<Document> listIndexDocuments(MongoServerConnection connection, String database, String collection) {
		try {
			// into() drains the cursor here, so server errors are raised inside this try.
			return collection(connection, database, collection).listIndexes().into(new ArrayList<>());
		} catch (RuntimeException e) {
			Logger.warn(e, "Could not list the indexes of {}.{}", database, collection);
			return null;
		}
	}

	private static Map<String, Number> indexSizes(MongoServerConnection connection, String database, String collection) {
		Map<String, Number> sizes = new HashMap<>();
		try {
			Document stats = connection.getDatabase(database).runCommand(new Document("collStats", collection));
			Document indexSizes = stats.get("indexSizes", Document.class);
			if (indexSizes != null) {
				// Values that are not numbers are skipped, so such an index shows no size.
				indexSizes.forEach((name, size) -> {
					if (size instanceof Number number) {
						sizes.put(name, number);
					}
				});
			}
		} catch (RuntimeException e) {
			Logger.debug("No index sizes for {}.{}: {}", database, collection, e.getMessage());
		}
		return sizes;
	}

	private static Map<String, Document> indexUsage(MongoServerConnection connection, String database, String collection) {
		Map<String, Document> usage = new HashMap<>();
		try {
			// One document per index is expected; if the same name comes twice, the later one
			// replaces the earlier one in the map.
			for (Document stats : collection(connection, database, collection).aggregate(List.of(new Document("$indexStats", new Document())))) {
				Document accesses = stats.get("accesses", Document.class);
				if (accesses != null) {
					usage.put(stats.getString("name"), accesses);
				}
			}
		} catch (RuntimeException e) {
			Logger.debug("No index usage for {}.{}: {}", database, collection, e.getMessage());
		}
		return usage;
	}

	boolean indexExists(MongoServerConnection connection, String database, String collection, String name) {
		List<Document> documents = listIndexDocuments(connection, database, collection);
		// A failed listing counts as not existing; name must be non-null, because equals is called
		// on it.
		return documents != null && documents.stream().anyMatch(index -> name.equals(index.getString("name")));
	}

	boolean isTimeSeriesCollection(MongoServerConnection connection, String database, String collection) {
		try {
			Document info = connection.getDatabase(database).listCollections().filter(Filters.eq("name", collection)).first();
			// Any error, including a missing privilege, is read as not time-series.
			return info != null && "timeseries".equals(info.getString("type"));
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Creates an index and gives its name. */
	String createIndex(MongoServerConnection connection, String database, String collection, Document keys,
			com.mongodb.client.model.IndexOptions options) {
		// Unlike the read helpers, this method and the two below catch nothing.
		return collection(connection, database, collection).createIndex(keys, options);
	}

	void dropIndex(MongoServerConnection connection, String database, String collection, String name) {
		collection(connection, database, collection).dropIndex(name);
	}

	/** Hides or unhides an index from the query planner (collMod, MongoDB 4.4 on). */
	void hideIndex(MongoServerConnection connection, String database, String collection, String name, boolean hidden) {
		connection.getDatabase(database).runCommand(
				new Document("collMod", collection).append("index", new Document("name", name).append("hidden", hidden)));
	}

	private static MongoCollection<Document> collection(MongoServerConnection connection, String database, String collection) {
		return connection.getDatabase(database).getCollection(collection);
	}
}
