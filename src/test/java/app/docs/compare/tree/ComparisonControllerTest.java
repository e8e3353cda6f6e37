/*
 * Runs ComparisonController against an in-memory MongoDB server reached through the application's
 * own client builder, comparing a prod and a test collection, both named items. The server and
 * connection live for the whole class, while fill rebuilds both collections before each test with
 * a known set of differences. Results arrive through RecordingView, whose queues turn the
 * controller's asynchronous callbacks into values a test can block on. Each test compares first
 * and then checks rows, counts, per-field marks or the documents left after synchronising.
 */
package app.docs.compare.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import eldanex.compare.row.DiffRow;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.datacompare.model.ComparisonOptions;
import t3.datacompare.model.DiffResult;
import t3.datacompare.model.FilterMode;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentAttribute;
import t3.utils.sync.Side;

/**
 * Data Compare and Sync between two collections of the MongoDB stand-in: documents matched on _id
 * or on other fields, field modes and value rules, the side-by-side marks of a pair, and
 * synchronising rows or single fields to either side.
 */
class ComparisonControllerTest {

	/**
	 * startServer points user.home at this directory, so code that resolves paths from user.home
	 * while the tests run uses it.
	 */
	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	private MongoCollection<Document> source;
	private MongoCollection<Document> target;
	private final RecordingView view = new RecordingView();

	@BeforeAll
	static void startServer() throws Exception {
		// Set before the connection is built, so the client builder already sees the temporary
		// home.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		// The port the server was bound to is read back and put into the standalone address.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("compare");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stopServer() throws Exception {
		// The client is closed before the server it talks to is shut down.
		connection.close();
		server.shutdownNow();
	}

	@BeforeEach
	void fill() {
		source = connection.getDatabase("prod").getCollection("items");
		target = connection.getDatabase("test").getCollection("items");
		// Dropping first makes every test start from the same six source and five target
		// documents.
		source.drop();
		target.drop();
		// Source documents 1 to 6 have sku "S"+i and qty i*10. In the target, 1 is equal, 5 and 6
		// are missing, and 7 exists only there.
		for (int i = 1; i <= 6; i++) {
			source.insertOne(new Document("_id", i).append("sku", "S" + i).append("qty", i * 10).append("note", "n")
					.append("size", new Document("h", i).append("uom", "cm")));
		}
		target.insertOne(new Document("_id", 1).append("sku", "S1").append("qty", 10).append("note", "n")
				.append("size", new Document("h", 1).append("uom", "cm")));
		// qty differs
		target.insertOne(new Document("_id", 2).append("sku", "S2").append("qty", 21).append("note", "n")
				.append("size", new Document("h", 2).append("uom", "cm")));
		// only the note differs
		target.insertOne(new Document("_id", 3).append("sku", "S3").append("qty", 30).append("note", "changed")
				.append("size", new Document("h", 3).append("uom", "cm")));
		// the same number as a long, fields in another order
		target.insertOne(new Document("_id", 4).append("qty", 40L).append("sku", "S4").append("note", "n")
				.append("size", new Document("uom", "cm").append("h", 4)));
		target.insertOne(new Document("_id", 7).append("sku", "S7").append("qty", 70));
	}

	/**
	 * The mode decides which options slot receives the fields: SPECIFIC_FIELDS fills the first
	 * field slot, IGNORE_FIELDS the second, and the other slot gets empty options.
	 */
	private CompareRowBase row(FilterMode mode, ComparisonOptions fields, boolean numbersEqually) {
		return new CompareRowBase(new CompareSide(UUID.randomUUID(), "prod", "items"),
				new CompareSide(UUID.randomUUID(), "test", "items"), true, new ComparisonOptions(), mode,
				mode == FilterMode.SPECIFIC_FIELDS ? fields : new ComparisonOptions(),
				mode == FilterMode.IGNORE_FIELDS ? fields : new ComparisonOptions(), 0, numbersEqually, false,
				Double.NaN, false);
	}

	private ComparisonController controller(CompareRowBase row) {
		ComparisonController controller = new ComparisonController(connection, connection, row);
		controller.setView(view);
		return controller;
	}

	/**
	 * Target-only rows have their key only on the target side, so that value is used for them. The
	 * TreeSet compares equal to Set.of with the same elements.
	 */
	private static Set<Object> ids(List<DiffRow> rows, DiffType type) {
		Set<Object> ids = new TreeSet<>();
		for (DiffRow r : rows) {
			if (r.getType() == type) {
				ids.add(type == DiffType.TARGET_ONLY ? r.getTargetValue() : r.getSourceValue());
			}
		}
		return ids;
	}

	@Test
	void allFieldsAreCompared() throws Exception {
		ComparisonController controller = controller(row(FilterMode.ALL_FIELDS, null, false));
		controller.compare();
		List<DiffRow> rows = view.nextRows();
		// Document 4 differs here but not in fieldModesAndNumberRules, where numbers are treated
		// equally, so its 40L against 40 is what sets it apart.
		assertEquals(Set.of(2, 3, 4), ids(rows, DiffType.DIFFERING));
		assertEquals(Set.of(5, 6), ids(rows, DiffType.SOURCE_ONLY));
		assertEquals(Set.of(7), ids(rows, DiffType.TARGET_ONLY));
		DiffResult result = controller.getResult();
		// One identical pair (1); the source holds 1 to 6, and the target holds 1 to 4 plus 7.
		assertEquals(1, result.getIdenticalCount());
		assertEquals(6, result.getSourceCount());
		assertEquals(5, result.getTargetCount());
	}

	@Test
	void fieldModesAndNumberRules() throws Exception {
		// With note ignored and numbers treated equally, 3 and 4 become equal, leaving only 2 with
		// qty 20 against 21.
		ComparisonController ignoring = controller(row(FilterMode.IGNORE_FIELDS, ComparisonOptions.of("note"), true));
		ignoring.compare();
		assertEquals(Set.of(2), ids(view.nextRows(), DiffType.DIFFERING));

		// Only size.uom is compared, and it is "cm" in every pair, so nothing differs.
		ComparisonController specific = controller(row(FilterMode.SPECIFIC_FIELDS, ComparisonOptions.of("size.uom"), false));
		specific.compare();
		assertTrue(ids(view.nextRows(), DiffType.DIFFERING).isEmpty());

		// matched on sku instead of _id: S7 has no partner, S5 and S6 neither
		CompareRowBase bySku = new CompareRowBase(new CompareSide(UUID.randomUUID(), "prod", "items"),
				new CompareSide(UUID.randomUUID(), "test", "items"), false, ComparisonOptions.of("sku"),
				FilterMode.IGNORE_FIELDS, new ComparisonOptions(), ComparisonOptions.of("note"));
		// Pairs are matched on sku with note ignored, so 3 drops out while 2 and 4 still differ.
		ComparisonController matched = controller(bySku);
		matched.compare();
		List<DiffRow> rows = view.nextRows();
		assertEquals(Set.of(2, 4), ids(rows, DiffType.DIFFERING));
		assertEquals(Set.of(5, 6), ids(rows, DiffType.SOURCE_ONLY));

		// only some kinds shown
		matched.setSelectedKinds(List.of(DiffType.SOURCE_ONLY));
		// Only SOURCE_ONLY rows are kept visible: those of 5 and 6.
		assertEquals(2, matched.getVisibleRows().size());
	}

	@Test
	void numbersTreatedEquallyMatchAWholeDoubleWithTheEqualInteger() throws Exception {
		// A whole double _id on one side and the equal integer on the other. Treated equally, they
		// pair, so 8 shows up in neither only-list.
		source.insertOne(new Document("_id", 8.0).append("sku", "S8"));
		target.insertOne(new Document("_id", 8).append("sku", "S8"));
		ComparisonController controller = controller(row(FilterMode.ALL_FIELDS, null, true));
		controller.compare();
		// Waits for the comparison to finish before reading its result.
		view.nextRows();
		DiffResult result = controller.getResult();
		assertEquals(List.of(5, 6), result.getSourceOnly());
		assertEquals(List.of(7), result.getTargetOnly());
	}

	@Test
	void pairIsMarkedFieldByField() throws Exception {
		ComparisonController controller = controller(row(FilterMode.ALL_FIELDS, null, false));
		controller.compare();
		DiffRow two = view.nextRows().stream().filter(r -> Integer.valueOf(2).equals(r.getSourceValue())).findFirst()
				.orElseThrow();
		AtomicReference<Pair<DocumentAttribute, DocumentAttribute>> pair = new AtomicReference<>();
		// The pair arrives asynchronously. The AtomicReference carries it to the test thread,
		// which polls until it is set.
		controller.loadPair(two, (p, e) -> pair.set(p));
		DocsAwait.until(() -> pair.get() != null);
		DocumentAttribute left = pair.get().getFirst();
		DocumentAttribute right = pair.get().getSecond();
		// qty is 20 against 21, while sku and the embedded size match.
		assertEquals(DiffType.DIFFERING, left.getChild("qty").getDiffType());
		assertEquals(DiffType.IDENTICAL, left.getChild("sku").getDiffType());
		assertEquals(DiffType.IDENTICAL, left.getChild("size").getDiffType());
		// The left qty node links to its counterpart on the right.
		assertEquals(right.getChild("qty"), left.getChild("qty").getLinkedNode());

		DiffRow seven = controller.getRows().stream().filter(r -> r.getType() == DiffType.TARGET_ONLY).findFirst()
				.orElseThrow();
		// Cleared so the wait below sees the pair of the second load, not the first.
		pair.set(null);
		controller.loadPair(seven, (p, e) -> pair.set(p));
		DocsAwait.until(() -> pair.get() != null);
		// A target-only row has no left document, and every right field is marked TARGET_ONLY.
		assertNull(pair.get().getFirst());
		assertEquals(DiffType.TARGET_ONLY, pair.get().getSecond().getChild("sku").getDiffType());
	}

	@Test
	void synchronisingToTheTargetMakesBothSidesEqual() throws Exception {
		ComparisonController controller = controller(row(FilterMode.ALL_FIELDS, null, false));
		controller.compare();
		view.nextRows();
		// Passing null rows with the source side syncs every row here. The target loses 7, gets
		// qty 20 on 2 and gains 6.
		controller.synchronize(null, Side.SOURCE, false);
		List<DiffRow> left = view.nextIdle();
		assertTrue(left.isEmpty(), left.toString());
		assertTrue(view.messages.stream().noneMatch(m -> m.startsWith("ERROR")), view.messages.toString());
		assertNull(target.find(new Document("_id", 7)).first());
		assertEquals(20, target.find(new Document("_id", 2)).first().get("qty"));
		assertNotNull(target.find(new Document("_id", 6)).first());

		// A fresh comparison after syncing finds no rows and an identical result.
		controller.compare();
		assertTrue(view.nextRows().isEmpty());
		assertTrue(controller.getResult().isIdentical());
	}

	@Test
	void selectedRowsAndSingleFieldsSyncToTheSource() throws Exception {
		ComparisonController controller = controller(row(FilterMode.ALL_FIELDS, null, false));
		controller.compare();
		List<DiffRow> rows = view.nextRows();
		DiffRow seven = rows.stream().filter(r -> r.getType() == DiffType.TARGET_ONLY).findFirst().orElseThrow();
		// Syncing the target-only row with Side.TARGET copies 7 into the source.
		controller.synchronize(List.of(seven), Side.TARGET, false);
		view.nextIdle();
		assertEquals("S7", source.find(new Document("_id", 7)).first().get("sku"));
		// The target still holds its five documents.
		assertEquals(6, target.countDocuments() + 1, "the target keeps its documents");

		DiffRow three = rows.stream().filter(r -> Integer.valueOf(3).equals(r.getSourceValue())).findFirst()
				.orElseThrow();
		// Here Side.SOURCE ends with the target's note written into source document 3, while its
		// qty stays 30, so only the named field is copied.
		controller.copyField(three, "note", Side.SOURCE, null);
		view.nextIdle();
		assertEquals("changed", source.find(new Document("_id", 3)).first().get("note"));
		assertEquals(30, source.find(new Document("_id", 3)).first().get("qty"));
	}

	/** Waits for a condition. */
	static final class DocsAwait {
		/**
		 * Polls every 20 ms and fails with an AssertionError after about 10 seconds.
		 */
		static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
			long end = System.currentTimeMillis() + 10_000;
			while (!condition.getAsBoolean()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(20);
			}
		}
	}

	/** A comparison view without widgets; its UI thread is a single worker. */
	static final class RecordingView implements ComparisonView {
		/**
		 * A single worker runs asyncExec work one task at a time, in submission order, as a UI
		 * thread would.
		 */
		final ExecutorService ui = Executors.newSingleThreadExecutor();
		final BlockingQueue<List<DiffRow>> compared = new LinkedBlockingQueue<>();
		final BlockingQueue<List<DiffRow>> idle = new LinkedBlockingQueue<>();
		final List<String> messages = new java.util.concurrent.CopyOnWriteArrayList<>();
		volatile boolean busy;

		List<DiffRow> nextRows() throws InterruptedException {
			// Waits up to 20 seconds. A timeout fails the test and includes the messages recorded
			// so far.
			List<DiffRow> rows = compared.poll(20, TimeUnit.SECONDS);
			assertNotNull(rows, "no comparison result: " + messages);
			return rows;
		}

		List<DiffRow> nextIdle() throws InterruptedException {
			List<DiffRow> rows;
			// An idle list taken while a later onBusy has set busy again is skipped, and the next
			// one is awaited.
			do {
				rows = idle.poll(20, TimeUnit.SECONDS);
				assertNotNull(rows, "operation did not end: " + messages);
			} while (busy);
			return rows;
		}

		@Override
		public void asyncExec(Runnable work) {
			ui.execute(work);
		}

		@Override
		public boolean isDisposed() {
			return false;
		}

		@Override
		public void onCompared(DiffResult result, List<DiffRow> rows) {
			// Copied, so later changes to the controller's list do not alter what the test reads.
			compared.add(new ArrayList<>(rows));
		}

		@Override
		public void onBusy(String text) {
			busy = true;
			// Clears idle lists left from an earlier operation so nextIdle waits for the new one.
			idle.clear();
		}

		@Override
		public void onIdle(List<DiffRow> rows) {
			busy = false;
			idle.add(new ArrayList<>(rows));
		}

		@Override
		public void showMessage(String title, String message, boolean error) {
			// Errors get the ERROR prefix that the synchronising test searches for.
			messages.add((error ? "ERROR " : "") + title + ": " + message);
		}
	}
}
