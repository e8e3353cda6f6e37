/*
 * Runs the index service's commands against an in-memory server bound for this class, whose one
 * collection is given a document before any index work. The single test builds the index options
 * the way the tab does, creates the index through CreateIndexTask, lists it, runs the task again
 * with the same name to replace it, and drops it. The steps must keep this order, since each one
 * reads or changes the index the step before it left.
 */
package t3.eldanex.gui.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.DocumentUtils;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.gui.index.model.IndexItem;
import t3.eldanex.gui.index.model.IndexOptions;
import t3.utils.connman.model.ServerEntry;
import app.utils.hex.JsonDocumentReader;

/**
 * The index manager's commands against an in-process server: an index as the index dialog
 * describes it is created the way the index manager tab creates it, listed back with its
 * properties, replaced when edited, and dropped.
 */
class IndexServiceTest {

	/**
	 * Becomes user.home below, so paths resolved under the home directory land in a folder JUnit
	 * deletes after the class.
	 */
	@TempDir
	static Path home;

	/**
	 * Shared by the test and closed in stop; the connection is closed before the server shuts
	 * down.
	 */
	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void connect() throws Exception {
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		// The port is taken from the bound address, so the client always targets whatever port the
		// server got.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("indexes");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// Caps how long the driver waits to select a server at three seconds, so an unreachable
		// server fails the setup quickly.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		// The document holds both fields the index later covers, sku and qty.
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1).append("sku", "a1").append("qty", 3));
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void createsListsReplacesAndDropsAnIndex() throws Exception {
		IndexService service = new IndexService();
		IndexOptions spec = new IndexOptions();
		// Keys are written in shell syntax with unquoted field names, as typed into the dialog; -1
		// makes qty descending.
		spec.setKeysJson("{ sku: 1, qty: -1 }");
		spec.setUnique(true);

		// As IndexManagerTab.handleIndexCreated: keys from the dialog's JSON, a default name.
		Document keys = JsonDocumentReader.parse(spec.getKeysJson());
		com.mongodb.client.model.IndexOptions options = spec.toIndexOptions();
		// With no name from the dialog, the default joins each field with its direction: sku, 1,
		// qty, -1 give "sku_1_qty_-1".
		if (options.getName() == null) {
			options.name(DocumentUtils.defaultIndexName(keys));
		}
		assertEquals("sku_1_qty_-1", options.getName());
		// The call returns the name the index was created under, which must match the requested
		// one.
		String name = new CreateIndexTask(service, connection, "shop", "orders", false, null, options.getName(), keys, options).call();
		assertEquals("sku_1_qty_-1", name);

		assertTrue(service.indexExists(connection, "shop", "orders", name));
		List<IndexItem> indexes = service.listIndexes(connection, "shop", "orders");
		// The server's own _id_ index is listed first, which is why the created index is read at
		// position 1.
		assertEquals(List.of("_id_", name), indexes.stream().map(IndexItem::getName).toList());
		IndexItem created = indexes.get(1);
		assertTrue(created.getSpec().isUnique());
		assertEquals(List.of("sku", "qty"), created.getKeys().stream().map(IndexItem.KeyField::getField).toList());

		// Editing replaces the index of the same name (the task drops it first).
		spec.setUnique(false);
		// Keeping the same name is what makes the second task act on the existing index instead of
		// adding another.
		com.mongodb.client.model.IndexOptions edited = spec.toIndexOptions().name(name);
		new CreateIndexTask(service, connection, "shop", "orders", true, "edited", name, keys, edited).call();
		// Position 1 still holds the replaced index, now without the unique flag.
		assertFalse(service.listIndexes(connection, "shop", "orders").get(1).getSpec().isUnique());

		service.dropIndex(connection, "shop", "orders", name);
		assertFalse(service.indexExists(connection, "shop", "orders", name));
		// After the drop only the _id_ index remains.
		assertEquals(List.of("_id_"), service.listIndexes(connection, "shop", "orders").stream().map(IndexItem::getName).toList());
	}
}
