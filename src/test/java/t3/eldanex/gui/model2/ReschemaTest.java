/*
 * Runs a reschema plan end to end against an in-memory MongoDB server opened once for the class.
 * The setup registers the connection settings with the manager and seeds shop.orders with two
 * orders: one whose qty is a numeric string and which has two lines, one whose qty cannot be read
 * as a number and whose lines array is empty. The first test builds the plan, saves it with toMap,
 * restores it with fromMap and runs only the restored copy. The second reads the first rows of a
 * collection source and of a query source.
 */
package t3.eldanex.gui.model2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import app.utils.hex.JsonDocumentReader;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.gui.model2.schema.ExportSchemaTransformation;
import t3.eldanex.gui.model2.schema.FieldChange;
import t3.eldanex.gui.model2.schema.TargetSchema;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.FieldType;

/**
 * A reschema unit as the Reschema tab keeps and runs it: the plan of a source collection with two
 * targets (the source's fields with one type changed, and one document per element of an array),
 * stored and read back in its saved form, then run against an in-process server.
 */
class ReschemaTest {

	@TempDir
	static Path folder;
	private static MongoServer server;
	private static ConnectionSettings settings;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		server = new MongoServer(new MemoryBackend());
		settings = new ConnectionSettings();
		settings.setName("reschema");
		settings.setStandaloneAddress(new ServerEntry("localhost", server.bind().getPort()));
		settings.setServerSelectionTimeoutMs(3000);
		// The plan, its sources and its targets name this connection only by settings.getId();
		// registering the settings makes that id known to the manager.
		MongoConnectionManager.getInstance().add(settings);
		connection = app.utils.connman.mongodb.MongoClientBuilder.getInstance().build(settings);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				Document.parse("{_id: 1, item: 'pen', qty: '5', lines: [{sku: 'a', n: 1}, {sku: 'b', n: 2}]}"),
				Document.parse("{_id: 2, item: 'ink', qty: 'many', lines: []}")));
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void unitIsSavedReadBackAndWritesItsTargets() throws Exception {
		ExportPlan plan = new ExportPlan(new CollectionSource(settings.getId(), "shop", "orders"), new QueryOptions());
		// The source schema is read from the first order by natural order.
		plan.setSourceSchema(JsonDocumentReader.fromDocument(connection.getDatabase("shop").getCollection("orders").find().first()));
		CollectionOnConnection copy = new CollectionOnConnection(settings.getId(), "shop", "orders_new");
		// mirror copies the source fields into the new collection; only qty's target type is then
		// changed, to int.
		TargetSchema copyTarget = TargetSchema.mirror(copy, plan.getSourceSchema());
		copyTarget.getFields().stream().filter(f -> f.getFieldName().equals("qty")).forEach(f -> f.setTargetType(FieldType.NUMBER_INT));
		plan.getSchemasMap().put(copy, copyTarget);
		CollectionOnConnection lines = new CollectionOnConnection(settings.getId(), "shop", "order_lines");
		// Built on the lines path, this target gives the order_lines documents checked below, one
		// per element of the first order's array; count is filled from n as a long.
		ExportSchemaTransformation linesTarget = new ExportSchemaTransformation(lines, "lines", true);
		linesTarget.addField(new FieldChange(lines, "sku", "sku", FieldType.UNKNOWN, false));
		linesTarget.addField(new FieldChange(lines, "count", "n", FieldType.NUMBER_LONG, false));
		plan.getSchemasMap().put(lines, linesTarget);

		// The saved form is a raw Map; it carries version 1 and the insertion mode by name.
		Map saved = plan.toMap();
		assertEquals(1, saved.get("version"));
		ExportPlan restored = ExportPlan.fromMap(saved);
		assertInstanceOf(ExportSchemaTransformation.class, restored.getSchemasMap().get(lines));
		assertEquals("INSERT_WITH_NEW_ID_ON_CLASH", saved.get("documentInsertionMode"));

		Path log = folder.resolve("reschema.log");
		// Running the restored plan shows that the saved form alone is enough to write both
		// targets.
		assertEquals(2, ReschemaRunner.run(restored, log.toFile()));

		List<Document> copied = connection.getDatabase("shop").getCollection("orders_new").find().sort(new Document("_id", 1)).into(new ArrayList<>());
		// The string "5" becomes the number 5; "many" cannot be converted, so the second copy's
		// qty is null or absent and the log records why.
		assertEquals(Document.parse("{_id: 1, item: 'pen', qty: 5, lines: [{sku: 'a', n: 1}, {sku: 'b', n: 2}]}"), copied.get(0));
		assertNull(copied.get(1).get("qty"));
		List<Document> orderLines = connection.getDatabase("shop").getCollection("order_lines").find().into(new ArrayList<>());
		assertEquals(List.of("a", "b"), orderLines.stream().map(d -> d.getString("sku")).toList());
		// The second line's n, 2, comes back as a Long, so the long target type was applied.
		assertEquals(2L, orderLines.get(1).get("count"));
		String written = Files.readString(log);
		assertTrue(written.contains("Field 'qty': cannot convert many"));
		// The log's last line is the finish message followed by the platform line separator.
		assertTrue(written.endsWith("Reschema finished." + System.lineSeparator()));
	}

	@Test
	void aScanOfTheFirstDocumentsTakesThemBy_idFromACollectionAndFromAQuery() {
		// Inserted as _id 3, 1, 2, so taking the first two by insertion would give 3 and 1; both
		// sources must give 1 and 2.
		connection.getDatabase("shop").getCollection("stock").insertMany(List.of(Document.parse("{_id: 3, n: 1}"),
				Document.parse("{_id: 1, n: 1}"), Document.parse("{_id: 2, n: 1}")));
		for (DataSource source : List.of(new CollectionSource(settings.getId(), "shop", "stock"),
				new QuerySource(settings.getId(), "shop", "stock", "{n: 1}"))) {
			List<Object> ids = new ArrayList<>();
			// FIRST with 2 asks for the first two rows; open is called before the first hasNext,
			// and try-with-resources closes the view.
			try (var rows = source.openViewWithMode(connection, ExecutionMode.FIRST, 2)) {
				rows.open();
				while (rows.hasNext()) {
					ids.add(rows.next().getChild("_id").getValue());
				}
			}
			assertEquals(List.of(1, 2), ids, source.getClass().getSimpleName());
		}
	}
}
