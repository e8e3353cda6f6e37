/*
 * Loads four people documents into an in-memory MongoDB server. It then calls run() on an
 * AnalysisJob and waits up to ten seconds on a CompletableFuture, which works whether the job
 * finishes before run returns or after. The listener completes the future on success and fails it
 * on abort or error, so get either returns the result or throws. The query leaves out the archived
 * document, and presence and types are checked over the remaining three.
 */
package t3.schema.explorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.schema.Namespace;
import t3.schema.SamplingMode;
import t3.schema.analysis.listener.AnalysisListener;
import t3.schema.jobs.analysis.AnalysisJob;
import t3.schema.model.Field;
import t3.schema.model.SchemaAnalysisResult;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.FieldType;

/**
 * Analyzing a collection's schema as the schema explorer starts it: the namespace of a collection
 * tab with its query, all matching documents read, each field with its presence and types.
 */
class SchemaAnalysisTest {

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("schema");
		settings.setStandaloneAddress(new ServerEntry("localhost", server.bind().getPort()));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		// Only Di has archived; Ann and Bob have age, as a number and as a string; only Ann has
		// address; only Cy has tags.
		connection.getDatabase("shop").getCollection("people").insertMany(List.of(
				Document.parse("{name: 'Ann', age: 31, address: {city: 'Oslo'}}"),
				Document.parse("{name: 'Bob', age: '40'}"),
				Document.parse("{name: 'Cy', tags: ['a', 'b']}"),
				Document.parse("{name: 'Di', archived: true}")));
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void fieldsWithPresenceAndTypes() throws Exception {
		Namespace namespace = Namespace.forCollection(connection, true, "shop", "people");
		namespace.setQuery("{archived: {$exists: false}}");
		CompletableFuture<SchemaAnalysisResult> done = new CompletableFuture<>();
		// With SamplingMode.ALL_DOCS every matching document is expected to be read, so
		// docsAnalyzed equals totalDocs below.
		new AnalysisJob(namespace, namespace.getQuery(), "{}", SamplingMode.ALL_DOCS, 0, true, new AnalysisListener() {
			@Override
			public void onComplete(SchemaAnalysisResult results) {
				done.complete(results);
			}

			@Override
			public void onAbort(SchemaAnalysisResult partialResults, String reason) {
				done.completeExceptionally(new IllegalStateException(reason));
			}

			@Override
			public void onError(SchemaAnalysisResult partialResults, String errorMessage, Throwable throwable) {
				done.completeExceptionally(throwable);
			}
		}).run();
		// A failure reported to the listener comes out here as an ExecutionException.
		SchemaAnalysisResult result = done.get(10, TimeUnit.SECONDS);

		// Three documents match the query: Ann, Bob and Cy.
		assertEquals(3, result.docsAnalyzed());
		assertEquals(3, result.totalDocs());
		// Indexes the top-level fields by name; toMap would throw on a duplicate name, so each
		// field must appear once.
		Map<String, Field> fields = result.rootField.objectType().fields().stream().collect(Collectors.toMap(Field::name, f -> f));
		assertEquals(1.0, fields.get("name").presence());
		// Ann and Bob have age but Cy does not, which gives 2 of 3.
		assertEquals(2.0 / 3, fields.get("age").presence(), 1e-9);
		// age is a number in one document and a string in the other.
		assertEquals(List.of(FieldType.STRING, FieldType.NUMBER_INT),
				fields.get("age").types().stream().map(t -> t.fieldType()).sorted().toList());
		// archived exists only in the excluded document, so no field is reported for it.
		assertNull(fields.get("archived"));
		// Only Ann has address, which gives 1 of 3.
		assertEquals(1.0 / 3, fields.get("address").presence(), 1e-9);
	}
}
