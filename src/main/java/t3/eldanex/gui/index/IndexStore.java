package t3.eldanex.gui.index;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.index.model.IndexItem;

/**
 * Keeps the index whose creation failed last, per collection, so that the next "Add index" can
 * offer to continue working on it. Drafts last as long as the program runs.
 */
final class IndexStore {

	private static final IndexStore INSTANCE = new IndexStore();

	/**
	 * ConcurrentHashMap rejects null values, hence the check in saveDraft.
	 */
	private final Map<String, IndexItem> drafts = new ConcurrentHashMap<>();

	static IndexStore getInstance() {
		return INSTANCE;
	}

	private static String key(MongoServerConnection connection, String database, String collection) {
		// For example, connection id 7, database shop and collection orders give "7/shop/orders";
		// without a connection, "/shop/orders".
		return (connection == null ? "" : String.valueOf(connection.getId())) + "/" + database + "/" + collection;
	}

	IndexItem getDraft(MongoServerConnection connection, String database, String collection) {
		return drafts.get(key(connection, database, collection));
	}

	void saveDraft(IndexItem index, MongoServerConnection connection, String database, String collection) {
		if (index != null) {
			// One draft per collection: a newer failure replaces the older draft.
			drafts.put(key(connection, database, collection), index);
		}
	}

	void clearDraft(MongoServerConnection connection, String database, String collection) {
		drafts.remove(key(connection, database, collection));
	}
}
