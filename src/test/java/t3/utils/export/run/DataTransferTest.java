/*
 * Runs ExportRunner and ImportRunner end to end against a MongoServer with an in-memory backend,
 * reached through a connection registered with MongoConnectionManager and opened once for the
 * class. start() sets user.home to the temporary folder before the connection is registered.
 * fill() drops and refills shop.orders before every test, so each test starts from the same two
 * documents whatever earlier tests wrote. Every run gets a listener that ignores its callbacks, so
 * the tests judge the outcome by the returned results, the files written and the documents in the
 * target collections.
 */
package t3.utils.export.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.task.operation.OperationListener;
import t3.utils.export.task.operation.OperationResult;

/**
 * Export to JSON, CSV, Excel, SQL, the clipboard and another collection, and import from JSON, CSV
 * and another collection, against an in-process MongoDB through a saved connection.
 */
class DataTransferTest {

	/**
	 * Shared by all tests of the class, and each test writes under its own file or folder names in
	 * it.
	 */
	@TempDir
	static Path home;

	/**
	 * Bound in start() to the port it reports, and shut down in stop() after all clients are
	 * disconnected.
	 */
	private static MongoServer server;
	/**
	 * Id of the saved settings; every SourceSpec and every target in the tests names the
	 * connection by it.
	 */
	private static UUID connectionId;
	private static MongoServerConnection connection;
	private MongoCollection<Document> orders;

	/**
	 * Empty callbacks, so a failure is not seen here; tests that expect one check
	 * UnitResult.failed() or use their own listener.
	 */
	private static final OperationListener QUIET = new OperationListener() {
		@Override
		public void onSuccess(OperationResult result) {
		}

		@Override
		public void onCancelled(OperationResult result) {
		}

		@Override
		public void onFailed(OperationResult result, Throwable ex) {
		}
	};

	@BeforeAll
	static void start() throws Exception {
		// Set before MongoConnectionManager is first used here, so any path derived from user.home
		// points into the temporary folder.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("local");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// Caps server selection at 3000 ms, so a test fails quickly if the in-process server
		// cannot be reached.
		settings.setServerSelectionTimeoutMs(3000);
		MongoConnectionManager.getInstance().add(settings);
		// The id is read back after add() and used both to open the connection and to name sources
		// and targets.
		connectionId = settings.getId();
		connection = Connections.open(connectionId);
	}

	@AfterAll
	static void stop() {
		// Clients are disconnected before the server they talk to is shut down.
		MongoConnectionManager.getInstance().disconnectAll();
		server.shutdownNow();
	}

	@BeforeEach
	void fill() {
		orders = connection.getDatabase("shop").getCollection("orders");
		// Drop then insert leaves exactly two documents: only _id 1 has at, only _id 2 has the
		// tags array, and _id 1's item holds a comma, which the CSV and SQL checks rely on.
		orders.drop();
		orders.insertMany(List.of(
				new Document("_id", 1).append("item", "pen, blue").append("qty", 5).append("at", new Date(0)),
				new Document("_id", 2).append("item", "ink").append("qty", 7).append("tags", List.of("a", "b"))));
	}

	/**
	 * Sorting by _id ascending fixes document 1 before document 2 in every output, which the
	 * line-by-line checks need; callers add the target and any format options.
	 */
	private static ExportSpec export(ExportFormat format) {
		return new ExportSpec().addSource(SourceSpec.collection(connectionId, "shop", "orders").setSort("{\"_id\": 1}"))
				.setFormat(format);
	}

	@Test
	void exportsEveryFormat() throws Exception {
		Path out = home.resolve("out");
		// A folder target names the file after database and collection, which gives
		// shop.orders.json here.
		new ExportRunner(export(ExportFormat.JSON).setTarget(ContainerTarget.folder(out.toString()))).run(QUIET);
		String json = Files.readString(out.resolve("shop.orders.json"));
		// Without setJsonArray(false) the JSON output is one array, unlike the clipboard run at
		// the end.
		assertTrue(json.trim().startsWith("["), json);
		assertTrue(json.contains("\"pen, blue\""), json);

		List<ExportRunner.UnitResult> csv = new ExportRunner(export(ExportFormat.CSV)
				.setTarget(ContainerTarget.file(out.resolve("orders.csv").toString()))).run(QUIET);
		// The header follows the order the fields first appear in the sorted documents: _id, item,
		// qty, at from document 1, then tags. The comma forces quotes around "pen, blue", Date(0)
		// is written as an ISO instant, the array is written as JSON with its inner quotes
		// doubled, and a missing field gives an empty cell.
		assertEquals(List.of("_id,item,qty,at,tags", "1,\"pen, blue\",5,1970-01-01T00:00:00.000Z,",
				"2,ink,7,,\"[\"\"a\"\", \"\"b\"\"]\""), Files.readAllLines(out.resolve("orders.csv")));
		// The first unit's result message names tags, the one array column.
		assertTrue(csv.get(0).result().getMessage().contains("tags"));

		new ExportRunner(export(ExportFormat.EXCEL).setTarget(ContainerTarget.folder(out.toString()))).run(QUIET);
		// Row 0 holds the header and row 2 the second document; column 1 is item and column 2 is
		// qty, whose numeric cell reads back as 7.0 before the cast.
		try (InputStream in = Files.newInputStream(out.resolve("shop.orders.xlsx")); Workbook book = WorkbookFactory.create(in)) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals("item", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals(7, (int) sheet.getRow(2).getCell(2).getNumericCellValue());
		}

		// setSqlTable gives the table name used in each INSERT statement.
		new ExportRunner(export(ExportFormat.SQL).setSqlTable("orders").setTarget(ContainerTarget.folder(out.toString()))).run(QUIET);
		String sql = Files.readString(out.resolve("shop.orders.sql"));
		// Only document 1's statement is checked: Date(0) becomes a quoted timestamp without T and
		// Z, and its absent tags column is written as NULL.
		assertTrue(sql.contains("INSERT INTO \"orders\" (\"_id\", \"item\", \"qty\", \"at\", \"tags\") VALUES (1, 'pen, blue', 5, '1970-01-01 00:00:00.000', NULL);"), sql);

		List<String> clipboard = new ArrayList<>();
		// withClipboard collects the text instead of a system clipboard, and with the array off
		// each document is written on its own.
		new ExportRunner(export(ExportFormat.JSON).setJsonArray(false).setTarget(ContainerTarget.clipboard()))
				.withClipboard(clipboard::add).run(QUIET);
		// Splitting only at a newline followed by an opening brace counts top-level documents, two
		// here, even if a document spans several lines.
		assertEquals(2, clipboard.get(0).trim().split("\n(?=\\{)").length);
	}

	@Test
	void anExcelExportOfADatabaseGivesEachCollectionItsOwnColumns() throws Exception {
		// Collections a and b of database sheets share no field besides _id: a has x, b has y.
		connection.getDatabase("sheets").getCollection("a").insertOne(new Document("_id", 1).append("x", "ax"));
		connection.getDatabase("sheets").getCollection("b").insertOne(new Document("_id", 1).append("y", "by"));
		Path out = home.resolve("sheets");
		// A database source exports one file per collection, named database.collection.xlsx.
		new ExportRunner(new ExportSpec().addSource(SourceSpec.database(connectionId, "sheets")).setFormat(ExportFormat.EXCEL)
				.setTarget(ContainerTarget.folder(out.toString()))).run(QUIET);
		// In b's sheet column 1 is y, not x from a, so the columns of one collection are not
		// carried into another; row 1 holds b's single document.
		try (InputStream in = Files.newInputStream(out.resolve("sheets.b.xlsx")); Workbook book = WorkbookFactory.create(in)) {
			Sheet sheet = book.getSheetAt(0);
			assertEquals("y", sheet.getRow(0).getCell(1).getStringCellValue());
			assertEquals("by", sheet.getRow(1).getCell(1).getStringCellValue());
		}
	}

	@Test
	void copiesIntoAnotherCollectionByTheIdPolicy() throws Exception {
		// The target already holds _id 1, which clashes with source document 1, while _id 2 is
		// free.
		MongoCollection<Document> copy = connection.getDatabase("backup").getCollection("orders");
		copy.drop();
		copy.insertOne(new Document("_id", 1).append("item", "old"));
		ExportSpec spec = export(ExportFormat.COLLECTION).setTargetCollection(connectionId, "backup", "orders");

		// The same spec object is passed to each run with a different id policy; ABORT fails the
		// unit on the clash.
		List<ExportRunner.UnitResult> aborted = new ExportRunner(spec.setIdPolicy(ExportIdPolicy.ABORT)).run(QUIET);
		assertTrue(aborted.get(0).failed());

		// OVERWRITE_EXISTING replaces the clashing document, so _id 1 now carries the source item.
		new ExportRunner(spec.setIdPolicy(ExportIdPolicy.OVERWRITE_EXISTING)).run(QUIET);
		assertEquals("pen, blue", copy.find(new Document("_id", 1)).first().get("item"));
		// After the overwrite copy holds _id 1 and 2, so both source documents clash and go in
		// again under new ids: 2 + 2 = 4.
		new ExportRunner(spec.setIdPolicy(ExportIdPolicy.INSERT_WITH_NEW_ID_ON_CLASH)).run(QUIET);
		assertEquals(4, copy.countDocuments());
		// One of the two ink documents has a generated ObjectId _id.
		assertTrue(copy.find(new Document("item", "ink")).into(new ArrayList<>()).stream()
				.anyMatch(d -> d.get("_id") instanceof ObjectId));
	}

	@Test
	void skipsClearsOrRenumbersByTheOtherIdPolicies() throws Exception {
		// kept starts with _id 1 as "old" and an index on item, which the clearing run must leave
		// in place.
		MongoCollection<Document> copy = connection.getDatabase("backup").getCollection("kept");
		copy.drop();
		copy.insertOne(new Document("_id", 1).append("item", "old"));
		copy.createIndex(new Document("item", 1));
		ExportSpec spec = export(ExportFormat.COLLECTION).setTargetCollection(connectionId, "backup", "kept");

		// SKIP does not fail the unit: the clashing _id 1 keeps "old" and the free _id 2 is
		// inserted.
		assertFalse(new ExportRunner(spec.setIdPolicy(ExportIdPolicy.SKIP)).run(QUIET).get(0).failed());
		assertEquals("old", copy.find(new Document("_id", 1)).first().get("item"));
		assertEquals("ink", copy.find(new Document("_id", 2)).first().get("item"));

		// _id 9 is not in the source, so its absence afterwards shows that clearing removes
		// existing documents.
		copy.insertOne(new Document("_id", 9).append("item", "extra"));
		new ExportRunner(spec.setIdPolicy(ExportIdPolicy.CLEAR_EXISTING_COLLECTION)).run(QUIET);
		assertEquals(List.of("pen, blue", "ink"),
				copy.find().sort(new Document("_id", 1)).map(d -> d.get("item")).into(new ArrayList<>()));
		// item_1 is the name createIndex gives an ascending index on item; it still exists, so the
		// collection was emptied rather than dropped.
		assertTrue(copy.listIndexes().map(i -> i.getString("name")).into(new ArrayList<>()).contains("item_1"));

		// ALWAYS_INSERT_WITH_NEW_ID ignores the source ids: both documents go in with ObjectIds
		// beside the two left by the clear, 4 in all, 2 of them ObjectIds and 2 of them ink.
		new ExportRunner(spec.setIdPolicy(ExportIdPolicy.ALWAYS_INSERT_WITH_NEW_ID)).run(QUIET);
		assertEquals(4, copy.countDocuments());
		assertEquals(2, copy.countDocuments(new Document("_id", new Document("$type", "objectId"))));
		assertEquals(2, copy.countDocuments(new Document("item", "ink")));
	}

	@Test
	void importsJsonCsvAndACollection() throws Exception {
		// The first document uses the $oid extended form and the second $numberLong, and its
		// string holds a closing brace that must not end the document.
		Path json = Files.writeString(home.resolve("in.json"),
				"[{\"_id\": {\"$oid\": \"0123456789abcdef01234567\"}, \"n\": 1},\n {\"n\": {\"$numberLong\": \"2\"}, \"s\": \"a}b\"}]");
		MongoCollection<Document> target = connection.getDatabase("imp").getCollection("json");
		target.drop();
		OperationResult result = new ImportRunner(new ImportSpec().setKind(ImportSpec.Kind.JSON).setSourcePath(json.toString())
				.setTarget(connectionId, "imp", "json")).run(QUIET);
		// Both documents of the array are counted.
		assertEquals(2, result.getTotalCount());
		// $numberLong comes back as a Long, so the value equals 2L, not the int 2.
		assertEquals(2L, target.find(new Document("s", "a}b")).first().get("n"));

		// Dotted headers build nested fields: address.city an embedded document and tags.0 an
		// array element. "Doe, J" is quoted for its comma, and Ann's age cell is empty.
		Path csv = Files.writeString(home.resolve("in.csv"), "name,age,address.city,tags.0\n\"Doe, J\",42,Oslo,x\nAnn,,Rome,y\n");
		target = connection.getDatabase("imp").getCollection("csv");
		target.drop();
		ImportSpec csvSpec = new ImportSpec().setKind(ImportSpec.Kind.CSV).setSourcePath(csv.toString()).setTarget(connectionId, "imp", "csv");
		new ImportRunner(csvSpec).run(QUIET);
		Document doe = target.find(new Document("name", "Doe, J")).first();
		// assertEquals boxes 42 as an Integer, so age must be stored as an int, not as a string or
		// long.
		assertEquals(42, doe.get("age"));
		assertEquals("Oslo", doe.get("address", Document.class).get("city"));
		assertEquals(List.of("x"), doe.get("tags"));
		// An empty cell is stored as an empty string, not dropped and not null.
		assertEquals("", target.find(new Document("name", "Ann")).first().get("age"));

		target = connection.getDatabase("imp").getCollection("copy");
		target.drop();
		// The filter qty > 6 lets through only document 2 (qty 7), not document 1 (qty 5).
		new ImportRunner(new ImportSpec().setKind(ImportSpec.Kind.COLLECTION)
				.setSourceCollection(SourceSpec.collection(connectionId, "shop", "orders").setFilter("{\"qty\": {\"$gt\": 6}}"))
				.setTarget(connectionId, "imp", "copy")).run(QUIET);
		assertEquals(List.of("ink"), target.find().into(new ArrayList<>()).stream().map(d -> d.get("item")).toList());
	}

	@Test
	void aCsvImportUnescapesAnEscapedBackslashBeforeALetter() throws Exception {
		// The Java literal puts C:\\new\\temp\tx in the file. With unescape on, each doubled
		// backslash becomes one, even before n, while the lone \t becomes a tab: C:\new\temp, a
		// tab, then x.
		Path csv = Files.writeString(home.resolve("paths.csv"), "path\nC:\\\\new\\\\temp\\tx\n");
		MongoCollection<Document> target = connection.getDatabase("imp").getCollection("paths");
		target.drop();
		ImportSpec spec = new ImportSpec().setKind(ImportSpec.Kind.CSV).setSourcePath(csv.toString()).setTarget(connectionId, "imp", "paths");
		// Set on the options object that getCsvOptions() returns, before the run reads the spec.
		spec.getCsvOptions().unescape = true;
		new ImportRunner(spec).run(QUIET);
		assertEquals("C:\\new\\temp\tx", target.find().first().get("path"));
	}

	@Test
	void aBrokenJsonFileFailsTheImport() throws Exception {
		// A complete first document followed by one cut off after its key.
		Path broken = Files.writeString(home.resolve("broken.json"), "{\"a\": 1}\n{\"b\": ");
		List<Throwable> failures = new ArrayList<>();
		new ImportRunner(new ImportSpec().setKind(ImportSpec.Kind.JSON).setSourcePath(broken.toString())
				.setTarget(connectionId, "imp", "broken")).run(new OperationListener() {
					@Override
					public void onSuccess(OperationResult result) {
					}

					@Override
					public void onCancelled(OperationResult result) {
					}

					@Override
					public void onFailed(OperationResult result, Throwable ex) {
						failures.add(ex);
					}
				});
		assertEquals(1, failures.size());
		assertFalse(failures.get(0).getMessage().isBlank());
	}
}
