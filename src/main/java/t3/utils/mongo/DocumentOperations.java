package t3.utils.mongo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReplaceOneModel;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.WriteModel;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.result.DeleteResult;

import app.utils.connman.MongoServerConnection;
import t3.restore.mode.RestoreMode;

/**
 * Writes and deletes documents of a collection on an open connection.
 */
public class DocumentOperations {

	/**
	 * Writes documents in one ordered bulk write; see RestoreMode for what happens to a document
	 * whose _id already exists. The documents given are not changed.
	 */
	public BulkWriteResult restoreDocuments(MongoServerConnection connection, String database, String collection,
			List<Document> documents, RestoreMode mode) {
		// Every document becomes one write model in input order, so the result's indexes match the
		// list.
		MongoCollection<Document> target = connection.getDatabase(database).getCollection(collection);
		List<WriteModel<Document>> writes = new ArrayList<>(documents.size());
		for (Document document : documents) {
			switch (mode) {
				// The _id is removed from a copy, so the server assigns a fresh one and the
				// caller's document keeps its _id.
				case ALWAYS_INSERT_AS_NEW_DOCUMENTS -> {
					Document copy = new Document(document);
					copy.remove("_id");
					writes.add(new InsertOneModel<>(copy));
				}
				case OVERWRITE_EXISTING_DOCUMENTS -> {
					if (document.containsKey("_id")) {
						// With upsert, a document with this _id is replaced whole, and a missing
						// one is inserted.
						writes.add(new ReplaceOneModel<>(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true)));
					} else {
						writes.add(new InsertOneModel<>(new Document(document)));
					}
				}
				// Any other mode inserts as is, so an _id that already exists makes this write
				// fail with a duplicate key error.
				default -> writes.add(new InsertOneModel<>(new Document(document)));
			}
		}
		// Ordered: the server stops at the first failing write. Writes before it remain, later
		// ones are not tried, and the call throws.
		return target.bulkWrite(writes, new BulkWriteOptions().ordered(true));
	}

	/** Deletes the documents matching the filter, in the background. */
	public CompletableFuture<DeleteResult> deleteDocuments(MongoServerConnection connection, String database, String collection,
			Document filter) {
		// This runs on the common pool. A failure completes the future exceptionally instead of
		// throwing to the caller. An empty filter deletes every document.
		return CompletableFuture.supplyAsync(() -> connection.getDatabase(database).getCollection(collection).deleteMany(filter));
	}
}
