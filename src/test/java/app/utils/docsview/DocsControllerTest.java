package app.utils.docsview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.bson.types.Binary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.utils.DocumentQueryResult;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import app.utils.hex.JsonDocumentReader;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.conversion.ConversionException;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.connman.model.ServerEntry;
import t3.utils.query.find.FindQuery;

/**
 * The database side of the collection tab through {@link DocsController}, against an in-process
 * MongoDB stand-in: a query with filter, sort, projection and skip read page by page, and the
 * editing operations (insert, set a value and its type, add, rename and remove fields, array
 * elements, scoped edits, update and delete by query, delete a selection, binary fields, copy
 * text, the read-only lock).
 */
class DocsControllerTest {

	/**
	 * One temporary directory shared by every test in the class; it serves as the home directory
	 * below.
	 */
	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;

	private final DocsController controller = new DocsController(null);
	private final RecordingView view = new RecordingView();
	private MongoCollection<Document> items;

	@BeforeAll
	static void startServer() throws Exception {
		// Set before the client is built, so anything the code under test reads or writes under
		// the user's home stays in the temporary directory.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		// The port is read back from the bound server, so the settings point at whatever port it
		// got.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("docs");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// Three seconds, so a connection that cannot reach the server fails a test quickly instead
		// of waiting out the driver's default.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stopServer() throws Exception {
		connection.close();
		server.shutdownNow();
	}

	/**
	 * Every test starts from the same 250 documents: _id and n equal i, group is "even" for even
	 * i, tags is [a, b, c] and info.size is i * 10. The drop is needed because tests delete,
	 * rename and retype fields.
	 */
	@BeforeEach
	void fill() {
		items = connection.getDatabase("shop").getCollection("items");
		items.drop();
		List<Document> docs = new ArrayList<>();
		for (int i = 0; i < 250; i++) {
			docs.add(new Document("_id", i).append("n", i).append("group", i % 2 == 0 ? "even" : "odd")
					.append("tags", List.of("a", "b", "c")).append("info", new Document("size", i * 10)));
		}
		items.insertMany(docs);
	}

	// ---- query and paging ----

	@Test
	void queryWithOptionsIsReadPageByPage() throws Exception {
		// Even n from 248 down to 0 are 125 documents. Skipping five (248 to 240) leaves 120,
		// starting at 238. Read 50 at a time, that gives pages of 50, 50 and 20.
		FindQuery query = FindQuery.create(connection, "shop", "items")
				.withFilterAndSort(new Document("group", "even"), new Document("n", -1))
				.withProjection(new Document("n", 1).append("group", 1)).skip(5);
		// The handle must be current in the view before the query runs, or its result is dropped,
		// as staleResultIsDropped shows.
		RequestHandle request = new RequestHandle();
		view.setCurrentRequest(request);
		controller.query(connection, query, 50, 1000, 10000, view, request, false);
		DocumentQueryResult first = view.nextResult();
		assertEquals(50, first.getDocuments().size());
		// 125 even numbers, highest first, the first five skipped
		assertEquals(238, first.getDocuments().get(0).getChild("n").getValue());
		assertNull(first.getDocuments().get(0).getChild("tags"), "projection leaves tags out");

		List<Integer> seen = new ArrayList<>();
		first.getDocuments().forEach(d -> seen.add((Integer) d.getChild("n").getValue()));
		DocumentQueryResult page = first;
		int offset = 50;
		while (seen.size() < 120) {
			// Each page gets its own handle, made current before the fetch for the same reason.
			RequestHandle next = new RequestHandle();
			view.setCurrentRequest(next);
			controller.fetchMore(connection, page, 50, view, next);
			page = view.nextResult();
			// An empty page fails here, so the loop cannot spin forever if the results end before
			// 120.
			assertFalse(page.getDocuments().isEmpty());
			page.getDocuments().forEach(d -> seen.add((Integer) d.getChild("n").getValue()));
			offset += page.getDocuments().size();
		}
		assertEquals(120, seen.size());
		assertEquals(238, seen.get(0));
		assertEquals(0, seen.get(119));
		// Each value is two below the one before, so no document is repeated or lost where one
		// page ends and the next begins.
		for (int i = 1; i < seen.size(); i++) {
			assertEquals(seen.get(i - 1) - 2, seen.get(i));
		}
	}

	@Test
	void staleResultIsDropped() throws Exception {
		FindQuery query = FindQuery.create(connection, "shop", "items").withFilter(new Document());
		RequestHandle request = new RequestHandle();
		// A different handle is current than the one passed in, so the result must not reach the
		// view within the second waited.
		view.setCurrentRequest(new RequestHandle());
		controller.query(connection, query, 10, 100, 100, view, request, false);
		assertNull(view.results.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void singleDocumentIsFetchedAndReloaded() throws Exception {
		AtomicReference<DocumentAttribute> got = new AtomicReference<>();
		// as the panel does: the request becomes current on the UI thread before its result arrives
		view.onUi(() -> view.setCurrentRequest(
				controller.fetch(connection, "shop", "items", 7, view, (doc, error) -> got.set(doc))));
		// The view runs UI work on one thread, so the fetch result posted there is handled only
		// after the returned handle was made current above.
		await(() -> got.get() != null);
		assertEquals(70, got.get().getChild("info").getChild("size").getValue());

		// The stored document now differs from the shown tree, so only a read from the server
		// yields 71.
		items.updateOne(new Document("_id", 7), new Document("$set", new Document("info.size", 71)));
		DocumentAttribute shown = got.get();
		view.onUi(() -> view.setCurrentRequest(controller.reload(connection, "shop", "items", shown, view)));
		// Waits for either outcome, so a failure shows the recorded errors instead of a timeout.
		await(() -> view.replaced.containsKey(shown) || !view.errors.isEmpty());
		assertTrue(view.errors.isEmpty(), view.errors.toString());
		assertEquals(71, view.replaced.get(shown).getChild("info").getChild("size").getValue());
	}

	// ---- editing ----

	private DocumentAttribute load(int id) {
		// Edits change the stored document, so tests load a fresh tree before each next step
		// rather than reuse one holding old values.
		return JsonDocumentReader.readDocument(items.find(new Document("_id", id)).first());
	}

	@Test
	void insertsADocumentParsedFromJson() throws Exception {
		DocumentAttribute parsed = new t3.utils.mongo.json.parse.ProjectionParser()
				.parse("{ \"_id\" : 1000, \"name\" : \"new\", \"when\" : ISODate(\"2024-01-02T00:00:00Z\") }", true);
		AtomicReference<Object> outcome = new AtomicReference<>();
		// Holds the error if there is one, otherwise the stored document; the message of the next
		// assertion shows which arrived.
		controller.insert(connection, "shop", "items", parsed, (error, stored) -> outcome.set(error != null ? error : stored));
		await(() -> outcome.get() != null);
		assertTrue(outcome.get() instanceof DocumentAttribute, String.valueOf(outcome.get()));
		Document stored = items.find(new Document("_id", 1000)).first();
		assertEquals("new", stored.get("name"));
		assertTrue(stored.get("when") instanceof java.util.Date);
	}

	@Test
	void setsAValueAndItsType() throws Exception {
		DocumentAttribute doc = load(3);
		DocumentNode n = doc.getChild("n");
		// n changes from an int to the string "three".
		assertTrue(controller.setValue(connection, "shop", "items", view, n, FieldType.STRING, "three",
				Optional.empty()));
		await(() -> "three".equals(items.find(new Document("_id", 3)).first().get("n")));
		// Waiting for the status to be cleared gives a failure report time to arrive before the
		// errors are checked.
		await(() -> view.cleared > 0);
		assertTrue(view.errors.isEmpty(), view.errors.toString());
	}

	@Test
	void addsRenamesAndRemovesFields() throws Exception {
		DocumentAttribute doc = load(4);
		controller.editDocumentField(connection, "shop", "items", view, doc,
				null, FieldType.NUMBER_INT, "extra", 42, DocumentScope.CURRENT_DOCUMENT);
		await(() -> Integer.valueOf(42).equals(items.find(new Document("_id", 4)).first().get("extra")));

		DocumentNode info = load(4).getChild("info");
		// The cast lets the new field go into the embedded info document instead of the top level.
		controller.editDocumentField(connection, "shop", "items", view, (t3.utils.document.MessageNode) info, null,
				FieldType.STRING, "unit", "cm", DocumentScope.CURRENT_DOCUMENT);
		await(() -> "cm".equals(((Document) items.find(new Document("_id", 4)).first().get("info")).get("unit")));

		DocumentNode extra = load(4).getChild("extra");
		controller.renameField(connection, "shop", "items", view, extra, "bonus");
		await(() -> items.find(new Document("_id", 4)).first().containsKey("bonus"));
		assertFalse(items.find(new Document("_id", 4)).first().containsKey("extra"));

		DocumentNode bonus = load(4).getChild("bonus");
		// This call removes bonus, as the wait below checks.
		controller.queryField(connection, "shop", "items", view, bonus, null, 0, 0, null);
		await(() -> !items.find(new Document("_id", 4)).first().containsKey("bonus"));
	}

	@Test
	void scopedEditAndRenameReachEveryMatchingDocument() throws Exception {
		DocumentNode group = load(1).getChild("group");
		// The filter picks the 125 odd documents, and RESULT_SET scope changes group in all of
		// them; the even ones keep theirs.
		controller.editValue(connection, "shop", "items", view, group, "{ \"group\" : \"odd\" }", "uneven",
				DocumentScope.RESULT_SET, false, FieldType.STRING, null);
		await(() -> items.countDocuments(new Document("group", "uneven")) == 125);
		assertEquals(125, items.countDocuments(new Document("group", "even")));

		DocumentNode n = load(1).getChild("n");
		// ALL_DOCUMENTS scope renames n in all 250 documents, not just the one the node came from.
		controller.renameField(connection, "shop", "items", view, n, null, "number", DocumentScope.ALL_DOCUMENTS, null);
		await(() -> items.countDocuments(new Document("number", new Document("$exists", true))) == 250);
	}

	@Test
	void arrayElementsAreAddedAndRemoved() throws Exception {
		DocumentElement tags = (DocumentElement) load(5).getChild("tags");
		// Appends "d", giving [a, b, c, d].
		controller.insertElement(connection, "shop", "items", view, tags, FieldType.STRING, "d", null);
		await(() -> ((List<?>) items.find(new Document("_id", 5)).first().get("tags")).size() == 4);

		// Element positions refer to the stored array, so the tree is reloaded after each change.
		tags = (DocumentElement) load(5).getChild("tags");
		// Removes position 1, "b", leaving [a, c, d]. The second removal takes position 2, "d",
		// leaving [a, c].
		controller.removeElement(connection, "shop", "items", view, tags, "1", null);
		await(() -> List.of("a", "c", "d").equals(items.find(new Document("_id", 5)).first().get("tags")));

		tags = (DocumentElement) load(5).getChild("tags");
		controller.removeElement(connection, "shop", "items", view, tags, true, "2", null);
		await(() -> List.of("a", "c").equals(items.find(new Document("_id", 5)).first().get("tags")));
	}

	@Test
	void updatesAndDeletesByQuery() throws Exception {
		// The 125 odd documents get flag set.
		assertEquals(125, controller.update(connection, "shop", "items", new Document("group", "odd"),
				new Document("$set", new Document("flag", true)), false, true, false).get().getModifiedCount());
		assertEquals(125, items.countDocuments(new Document("flag", true)));
		assertEquals(1, controller.deleteDocument(connection, "shop", "items", new Document("_id", 0)).get()
				.getDeletedCount());
		// Deleting a document that is no longer there fails the future instead of reporting zero
		// deleted.
		assertThrows(ExecutionException.class,
				() -> controller.deleteDocument(connection, "shop", "items", new Document("_id", 0)).get());
		assertEquals(125, controller.deleteDocuments(connection, "shop", "items", new Document("flag", true)).get()
				.getDeletedCount());
		// 250, less _id 0, less the 125 flagged documents, leaves 124.
		assertEquals(124, items.countDocuments());
	}

	@Test
	void deletesASelectionOfDocumentsFieldsAndElements() throws Exception {
		DocumentAttribute d10 = load(10);
		DocumentAttribute d11 = load(11);
		DocumentAttribute d12 = load(12);
		// One whole document, one field and one array element. The document counts as primary and
		// the other two as secondary.
		List<Object> selection = new ArrayList<>();
		selection.add(d10);
		selection.add(d11.getChild("info"));
		selection.add(((DocumentElement) d12.getChild("tags")).getElements().get(0));
		Set<DocumentAttribute> documents = new HashSet<>();
		Map<DocumentAttribute, Pair<List<DocumentNode>, Map<DocumentElement, List<Integer>>>> fields = new HashMap<>();
		DocumentCounts counts = new DocumentCounts();
		controller.collectRemovals(selection, documents, fields, counts);
		assertEquals(1, counts.primaryCount);
		assertEquals(2, counts.secondaryCount);
		controller.removeFields(connection, "shop", "items", documents, fields).get();
		assertNull(items.find(new Document("_id", 10)).first());
		assertFalse(items.find(new Document("_id", 11)).first().containsKey("info"));
		assertEquals(List.of("b", "c"), items.find(new Document("_id", 12)).first().get("tags"));
	}

	@Test
	void documentIsReplacedFromEditedJson() throws Exception {
		DocumentAttribute doc = load(20);
		DocumentAttribute[] stored = new DocumentAttribute[1];
		controller.updateDocument(connection, "shop", "items", view, doc,
				"{ \"_id\" : 20, \"n\" : 2000, \"note\" : \"edited\" }", new Document(), null, stored, null);
		await(() -> "edited".equals(items.find(new Document("_id", 20)).first().get("note")));
		assertEquals(2000, items.find(new Document("_id", 20)).first().get("n"));
		// An edited _id that differs from the shown document's is refused at once, not through the
		// asynchronous write.
		assertThrows(ConversionException.class, () -> controller.updateDocument(connection, "shop", "items", view,
				doc, "{ \"_id\" : 21 }", new Document(), null, stored, null));
	}

	@Test
	void binaryFieldIsSavedToAFileAndLoadedFromOne() throws Exception {
		// Set straight in the collection before loading, so the tree holds a binary node.
		items.updateOne(new Document("_id", 30), new Document("$set", new Document("blob", new Binary(new byte[] { 1, 2, 3 }))));
		DocumentNode blob = load(30).getChild("blob");
		Path out = home.resolve("blob.bin");
		CompletableFuture<Object> done = new CompletableFuture<>();
		// An error completes the future with the error itself, so the assertion shows it instead
		// of "ok".
		controller.exportBinary(blob, out.toFile(), done::complete, () -> done.complete("ok"));
		assertEquals("ok", done.get(10, TimeUnit.SECONDS));
		assertTrue(java.util.Arrays.equals(new byte[] { 1, 2, 3 }, Files.readAllBytes(out)));

		Path in = Files.write(home.resolve("in.bin"), new byte[] { 9, 8, 7, 6 });
		// Four bytes replace the three stored, which the wait below tells apart by length.
		controller.loadBinary(connection, "shop", "items", view, blob, in.toFile(), e -> view.errors.add(e.toString()));
		await(() -> {
			Object value = items.find(new Document("_id", 30)).first().get("blob");
			return value instanceof Binary && ((Binary) value).getData().length == 4;
		});
	}

	@Test
	void copiesFieldsAndDocumentsAsText() throws Exception {
		DocumentAttribute doc = load(40);
		DocumentNode size = doc.getChild("info").getChild("size");
		// info.size of _id 40 holds 40 * 10 = 400. FIELD_PATH gives the dotted path, and VALUE
		// gives the shell form with its number type.
		assertEquals("info.size", controller.copyText(size, ClipboardField.FIELD_PATH));
		assertEquals("NumberInt(400)", controller.copyText(size, ClipboardField.VALUE));
		// A string value is quoted as VALUE and bare as VALUE_AS_TEXT.
		assertEquals("\"even\"", controller.copyText(doc.getChild("group"), ClipboardField.VALUE));
		assertEquals("even", controller.copyText(doc.getChild("group"), ClipboardField.VALUE_AS_TEXT));
		assertTrue(controller.copyText(size, ClipboardField.FIELD).startsWith("\"size\""));
		String json = controller.toJson(List.of(doc));
		assertTrue(json.contains("\"group\" : \"even\""), json);
		assertTrue(controller.validateJson(json, true));
		assertThrows(ConversionException.class, () -> controller.validateJson("{ \"a\" : ", true));
		// what was copied pastes back as the same document
		Document again = JsonDocumentReader.toDocument(new t3.utils.mongo.json.parse.ProjectionParser().parse(json, true));
		assertEquals(items.find(new Document("_id", 40)).first(), again);
	}

	@Test
	void readOnlyViewRefusesWrites() {
		// Writes are refused by the read-only status, not by the server: the futures fail and the
		// collection keeps its 250 documents.
		DocsController locked = new DocsController(new ReadOnlyStatus() {
			@Override
			public boolean isReadOnly() {
				return true;
			}

			@Override
			public boolean isAvailable() {
				return true;
			}
		});
		assertTrue(locked.isReadOnly());
		assertThrows(ExecutionException.class, () -> locked.update(connection, "shop", "items", new Document(),
				new Document("$set", new Document("x", 1)), false, true, false).get());
		assertThrows(ExecutionException.class,
				() -> locked.deleteDocuments(connection, "shop", "items", new Document()).get());
		assertEquals(250, items.countDocuments());
	}

	// ---- helpers ----

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Controller writes run asynchronously, so tests poll the collection or view every 20 ms
		// for up to ten seconds.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(20);
		}
	}

	/** A documents view without widgets: runs UI work at once and records what it is told. */
	static class RecordingView implements DocumentsViewCallback {
		/**
		 * Filled from threads other than the test's while the test thread reads, hence the
		 * concurrent collections and volatile fields.
		 */
		final BlockingQueue<DocumentQueryResult> results = new LinkedBlockingQueue<>();
		final List<String> errors = new java.util.concurrent.CopyOnWriteArrayList<>();
		volatile RequestHandle current;
		volatile int cleared;

		DocumentQueryResult nextResult() throws InterruptedException {
			// The failure message carries the recorded errors, since a failed query reports there
			// instead of delivering a result.
			DocumentQueryResult result = results.poll(20, TimeUnit.SECONDS);
			assertNotNull(result, "no query result; errors: " + errors);
			return result;
		}

		/**
		 * A single thread, so UI work runs in the order it is posted.
		 */
		final java.util.concurrent.ExecutorService ui = java.util.concurrent.Executors.newSingleThreadExecutor();
		final List<DocumentNode> updated = new java.util.concurrent.CopyOnWriteArrayList<>();
		final Map<DocumentAttribute, DocumentAttribute> replaced = new java.util.concurrent.ConcurrentHashMap<>();

		/** Runs the work on the view's UI thread and waits for it. */
		void onUi(Runnable work) throws Exception {
			ui.submit(work).get(10, TimeUnit.SECONDS);
		}

		@Override
		public void asyncExecOnUiThread(Runnable runnable) {
			ui.execute(runnable);
		}

		@Override
		public boolean isDisposed() {
			return false;
		}

		@Override
		public RequestHandle getCurrentRequest() {
			return current;
		}

		@Override
		public void setCurrentRequest(RequestHandle request) {
			current = request;
		}

		@Override
		public void clearStatus() {
			cleared++;
		}

		@Override
		public void onQueryResult(DocumentQueryResult result, boolean append) {
			results.add(result);
		}

		@Override
		public void onQueryError(DocumentQueryResult result, Throwable throwable) {
			errors.add("query: " + throwable);
		}

		@Override
		public void onDocumentRemoved(DocumentNode document) {
		}

		@Override
		public void onDocumentEvent(DocumentNode document, ChangeKind kind) {
		}

		@Override
		public void onDocumentUpdated(DocumentNode document) {
			updated.add(document);
		}

		@Override
		public void reportValueFailure(DocumentNode document, Object saveRequest, Throwable failure) {
			errors.add("value: " + failure);
		}

		@Override
		public void reportFailure(DocumentNode document, String message, Throwable failure) {
			errors.add(message + ": " + failure);
		}

		@Override
		public void onFieldChanged(DocumentAttribute attr) {
		}

		@Override
		public void refresh() {
		}

		@Override
		public void onFieldRenamed(DocumentAttribute parent, DocumentAttribute field) {
			// Where reload delivers the fresh document, keyed by the one it replaces;
			// singleDocumentIsFetchedAndReloaded reads it from here.
			replaced.put(parent, field);
		}

		@Override
		public void showError(String title, String message) {
			errors.add(title + ": " + message);
		}

		@Override
		public void showConfirm(String title, String message, boolean mustRefresh) {
		}

		@Override
		public void showFailure(String title, Throwable e) {
			errors.add(title + ": " + e);
		}

		@Override
		public void showErrorDialog(String title, String message, Throwable e) {
			errors.add(title + ": " + message + " " + e);
		}

		@Override
		public void showMessage(String title, String message) {
		}
	}
}
