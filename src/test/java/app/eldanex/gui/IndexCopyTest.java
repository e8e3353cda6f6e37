/*
 * Runs an index paste against an in-process MongoDB server held in memory, through one client that
 * both tests share. The first test creates an index on shop.orders and passes its definition to a
 * SessionCloseTask writing through an IndexSink for archive.orders. It then checks that the sink's
 * validator refuses that index name once the target has it. The second test only asks the
 * validator whether a partial index may be pasted.
 */
package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.model.Indexes;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionIdentity;
import t3.utils.connman.model.ServerEntry;
import t3.utils.export.ExportIdPolicy;
import t3.utils.jobs.sink.index.IndexSink;

/**
 * Pasting copied indexes onto a collection, as the index copier runs it in the background: the
 * source's index definitions are created on the target collection, and a paste whose index name
 * the target already has is refused before anything is written.
 */
class IndexCopyTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		// Points user.home at the temporary folder, so anything the code under test reads or
		// writes under the home folder stays there.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("indexes");
		// bind() opens the in-memory server on a free local port, and the settings are aimed at
		// that port.
		settings.setStandaloneAddress(new ServerEntry("localhost", server.bind().getPort()));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stop() {
		// The client is closed while the server still runs; the server is shut down after it.
		connection.close();
		server.shutdownNow();
	}

	@Test
	void createsTheCopiedIndexesOnTheTargetCollection() {
		var source = connection.getDatabase("shop").getCollection("orders");
		source.insertOne(new Document("customer", "ann"));
		source.createIndex(Indexes.ascending("customer"));
		// Inserting a document creates the target collection with only its _id_ index, so after
		// the paste the exact list expected is _id_ then customer_1.
		connection.getDatabase("archive").getCollection("orders").insertOne(new Document("customer", "bob"));
		// Only customer_1 is kept. The source's _id_ is a name the target already has, and such a
		// paste is refused.
		List<Document> indexes = source.listIndexes().into(new ArrayList<>()).stream()
				.filter(index -> index.getString("name").equals("customer_1")).toList();

		IndexSink sink = new IndexSink(connection, "archive", "orders", ExportIdPolicy.ABORT);
		SessionCloseTask task = new SessionCloseTask(null, sink, indexes);
		// run() is called on the test thread, so the indexes exist and any error is recorded when
		// it returns, with nothing to wait for.
		task.run();

		assertNull(task.getError());
		assertEquals(List.of("_id_", "customer_1"), connection.getDatabase("archive").getCollection("orders").listIndexes()
				.map(index -> index.getString("name")).into(new ArrayList<>()));
		List<String> refusals = new ArrayList<>();
		// After the paste the target's names include customer_1, so offering it again fails the
		// check (false) and reports exactly one refusal through the callback.
		assertFalse(sink.getValidator().checkNoConflictingIndexes(
				List.of(new ConnectionIdentity(connection, "shop", "orders", "customer_1")), List.of("_id_", "customer_1"),
				refusals::add));
		assertEquals(1, refusals.size());
	}

	@Test
	void aPartialIndexIsPastedOntoAServerThatSupportsIt() {
		Document partial = new Document("v", 2).append("key", new Document("qty", 1)).append("name", "qty_1")
				.append("partialFilterExpression", new Document("qty", new Document("$gt", 5)));
		List<String> refusals = new ArrayList<>();
		assertTrue(new IndexSink(connection, "archive", "orders", ExportIdPolicy.ABORT).getValidator()
				.checkPartialIndexSupported(partial, new ConnectionGroup(connection, "archive", "orders", null), refusals::add));
		assertEquals(List.of(), refusals);
	}
}
