package t3.utils.mongo.sampling;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import com.mongodb.client.MongoCollection;

import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.MessageNode;
import t3.utils.schema.SchemaLoader;
import t3.utils.schema.SchemaScanListener;

/**
 * Finds the fields of a collection from a random sample of its documents ({@code $sample}), merged
 * into one document tree: every field that occurs in any sampled document, nested documents
 * included.
 */
public class FieldSampler implements SchemaLoader {

	/** The time a sample may take on the server. */
	static final long MAX_TIME_MS = 10_000;

	/**
	 * Daemon threads, so a sample still running does not keep the program from exiting.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Field sampler");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Written on the sampling thread and read by isReady on others.
	 */
	private volatile boolean running;

	@Override
	public void scan(MongoServerConnection connection, String database, String collection, int samplingPercent, boolean deep,
			SchemaScanListener listener, int sampleSize) {
		sample(connection, database, collection, samplingPercent, deep, (schema, failed) -> listener.schemaScanDone(schema, failed),
				sampleSize);
	}

	/**
	 * Samples at most {@code limit} documents in the background and hands the fields (and whether
	 * the sample failed) to the callback, on the sampling thread. The sample options of a
	 * connection are accepted for callers that pass them; the limit decides the sample's size.
	 */
	public void sample(MongoServerConnection connection, String database, String collection, Object sampleOptions, boolean deep,
			BiConsumer<DocumentAttribute, Boolean> callback, int limit) {
		if (connection == null) {
			// Without a connection the callback runs at once, on the caller's thread, with an
			// empty schema that is not marked as failed.
			callback.accept(new DocumentAttribute(), false);
			return;
		}
		// Set before the task is queued, so isReady is false from the moment this returns.
		running = true;
		EXECUTOR.execute(() -> {
			DocumentAttribute schema = new DocumentAttribute();
			boolean failed = false;
			try {
				MongoCollection<Document> documents = connection.getDatabase(database).getCollection(collection);
				// A limit below 1 is sampled as 1. maxTime lets the server end a sample that runs
				// too long.
				for (Document document : documents.aggregate(List.of(new Document("$sample", new Document("size", Math.max(1, limit)))))
						.maxTime(MAX_TIME_MS, TimeUnit.MILLISECONDS)) {
					merge(schema, JsonDocumentReader.fromDocument(document));
				}
			} catch (RuntimeException e) {
				Logger.warn(e, "Could not sample the fields of {}.{}", database, collection);
				failed = true;
			} finally {
				// Cleared before the callback runs, so isReady is already true inside it.
				running = false;
			}
			// On failure the callback gets the fields merged before the error.
			callback.accept(schema, failed);
		});
	}

	@Override
	public boolean isReady() {
		return !running;
	}

	/** Adds the fields of the sample that the schema does not have yet, nested ones included. */
	static void merge(MessageNode schema, MessageNode sample) {
		for (DocumentNode child : sample.getChildren()) {
			DocumentNode existing = schema.getChild(child.getName());
			if (existing == null) {
				// Copied so that the schema shares no nodes with the sampled tree.
				schema.addChild(child.copy());
			} else if (existing instanceof MessageNode known && child instanceof MessageNode found) {
				merge(known, found);
			}
		}
	}
}
