package app.utils.connman;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.bson.Document;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import org.pmw.tinylog.Logger;

import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;

/**
 * Reads the statistics of a connection's server, databases and collections in the background:
 * each read runs its server command on a thread of its own and hands the reply, as a document
 * tree, to the first callback, or the failure to the second (both on that thread).
 */
public class StatsReader {

	/**
	 * Daemon threads, so pending reads never keep the JVM alive. A cached pool gives each waiting
	 * read its own thread, so reads run side by side and their callbacks may arrive in any order.
	 */
	private static final ExecutorService READER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "StatsReader");
		t.setDaemon(true);
		return t;
	});

	private final MongoServerConnection connection;

	StatsReader(MongoServerConnection connection) {
		this.connection = connection;
	}

	/** collStats of one collection. */
	public void readCollectionStats(String database, String collection, Consumer<DocumentAttribute> onStats, Consumer<Throwable> onError) {
		read(database, new Document("collStats", collection), onStats, onError);
	}

	/** dbStats of one database. */
	public void readDatabaseStats(String database, Consumer<DocumentAttribute> onStats, Consumer<Throwable> onError) {
		read(database, new Document("dbStats", 1), onStats, onError);
	}

	/** serverStatus of the server. */
	public void readServerStatus(Consumer<DocumentAttribute> onStatus, Consumer<Throwable> onError) {
		read("admin", new Document("serverStatus", 1), onStatus, onError);
	}

	/** buildInfo of the server: version, git version, modules, storage engines. */
	public void readBuildInfo(Consumer<DocumentAttribute> onInfo, Consumer<Throwable> onError) {
		read("admin", new Document("buildInfo", 1), onInfo, onError);
	}

	/**
	 * collStats of every collection of a database (views left out), one document each, in name
	 * order; a collection whose statistics cannot be read fails the whole read.
	 */
	public void readAllCollectionStats(String database, Consumer<List<DocumentAttribute>> onStats, Consumer<Throwable> onError) {
		READER.execute(() -> {
			List<DocumentAttribute> all;
			try {
				List<String> names = new ArrayList<>();
				for (Document info : connection.getDatabase(database).listCollections()) {
					if (!"view".equals(info.getString("type"))) {
						names.add(info.getString("name"));
					}
				}
				// A null comparator means natural String order, which is case-sensitive: "Zeta"
				// sorts before "alpha".
				names.sort(null);
				all = new ArrayList<>();
				for (String name : names) {
					// One collStats per collection. The first failure aborts the loop, so onStats
					// never gets a partial list.
					all.add(JsonDocumentReader.fromDocument(command(database, new Document("collStats", name))));
				}
			} catch (RuntimeException e) {
				Logger.warn(e, "Cannot read the collection statistics of {}", database);
				onError.accept(e);
				return;
			}
			// This is outside the try, so an exception thrown by onStats is not passed to onError.
			onStats.accept(all);
		});
	}

	/**
	 * The properties of one index: its definition as listIndexes gives it, with its size (collStats)
	 * and its use since the server started ($indexStats) where the server tells them; an index that
	 * does not exist fails the read.
	 */
	public void readIndexProperties(String database, String collection, String indexName, Consumer<DocumentAttribute> onProperties,
			Consumer<Throwable> onError) {
		READER.execute(() -> {
			Document properties;
			try {
				properties = indexProperties(connection.getDatabase(database), collection, indexName);
			} catch (RuntimeException e) {
				Logger.warn(e, "Cannot read the properties of index {} of {}.{}", indexName, database, collection);
				onError.accept(e);
				return;
			}
			onProperties.accept(JsonDocumentReader.fromDocument(properties));
		});
	}

	private static Document indexProperties(MongoDatabase db, String collection, String indexName) {
		MongoCollection<Document> coll = db.getCollection(collection);
		Document properties = null;
		// There is no break, so if two indexes share the name the last one wins. The copy keeps
		// the appended fields off the listed document.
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
			Document stats = db.runCommand(new Document("collStats", collection));
			// "indexSizes" is used if present, otherwise "indexSize". Either is used only if it is
			// a document keyed by index name.
			Object sizes = stats.get("indexSizes") != null ? stats.get("indexSizes") : stats.get("indexSize");
			if (sizes instanceof Document bySize && bySize.get(indexName) != null) {
				properties.append("size", bySize.get(indexName));
			}
		} catch (MongoException e) {
			Logger.debug("No index size for {}: {}", indexName, e.getMessage());
		}
		try {
			for (Document usage : coll.aggregate(List.of(new Document("$indexStats", new Document())))) {
				// "accesses" is added only if the server reports it for this index.
				if (indexName.equals(usage.getString("name")) && usage.get("accesses") != null) {
					properties.append("accesses", usage.get("accesses"));
				}
			}
		} catch (MongoException e) {
			Logger.debug("No index usage for {}: {}", indexName, e.getMessage());
		}
		return properties;
	}

	/** Runs the command on the database and hands over its reply. */
	private void read(String database, Document command, Consumer<DocumentAttribute> onReply, Consumer<Throwable> onError) {
		READER.execute(() -> {
			Document reply;
			try {
				reply = command(database, command);
			} catch (RuntimeException e) {
				// The log names the command by its first key, which is the command name because
				// Document keeps insertion order.
				Logger.warn(e, "{} failed on {}", command.keySet().iterator().next(), database);
				onError.accept(e);
				return;
			}
			// As above, a failing callback does not reach onError.
			onReply.accept(JsonDocumentReader.fromDocument(reply));
		});
	}

	private Document command(String database, Document command) {
		return connection.getDatabase(database).runCommand(command);
	}
}
