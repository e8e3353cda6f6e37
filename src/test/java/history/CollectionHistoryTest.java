/*
 * Runs collection history against an in-process MongoDB bound on a free port, with user.home
 * pointed at a temporary folder. Before each test, history is switched on and shop.orders is reset
 * to three documents. Each recording follows one order: build a HistoryRecord, wait up to 20
 * seconds for HistoryRecorder.begin, make the write, then pass the driver's result to finish.
 * Entries are then read through CollectionFactory over a DatabaseStore, and RestoreJob applies an
 * entry's restore options. Settings live in the AiSettingsChecker singleton, so a change made by
 * one test stays for the next.
 */
package history;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import app.bulk.BulkJob;
import app.bulk.BulkJobBuilder;
import app.bulk.BulkJobContext;
import app.restore.model.DocumentId;
import app.restore.model.IdSet;
import app.restore.runner.RestoreJob;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.compare.row.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.history.action.ActionType;
import t3.history.model.HistoryItem;
import t3.history.model.HistoryOperation;
import t3.history.model.HistoryRecord;
import t3.history.model.HistoryRecordBuilder;
import t3.history.model.HistoryRecorder;
import t3.history.query.factory.CollectionFactory;
import t3.history.query.store.impl.DatabaseStore;
import t3.history.store.model.HistoryEntry;
import t3.utils.connman.model.ServerEntry;
import t3.utils.mongo.MongoConnection;
import t3.utils.settings.AiSettingsChecker;

/**
 * Collection history against an in-process MongoDB: an update and a delete are recorded, the
 * preview shows what a restore would change, the restore brings the documents back, and the
 * housekeeping purges old entries.
 */
class CollectionHistoryTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static MongoServerConnection connection;
	/**
	 * Unlike the static server and connection, this handle is set again for each test by fill.
	 */
	private MongoCollection<Document> orders;

	@BeforeAll
	static void start() throws Exception {
		// Set before any settings or files are read, so they go under the temporary folder.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("local");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// A short selection timeout makes a failed connection fail the setup quickly.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@BeforeEach
	void fill() {
		// Switched on again each time because nothingIsRecordedWhenHistoryIsOff turns it off and
		// the singleton keeps that value.
		AiSettingsChecker.getInstance().setCollectionHistoryEnabled(true);
		orders = connection.getDatabase("shop").getCollection("orders");
		// Drop then insert, so every test starts from _id 1 (qty 5, tag "a"), _id 2 (qty 7) and
		// _id 3 (qty 0).
		orders.drop();
		orders.insertMany(List.of(new Document("_id", 1).append("qty", 5).append("tag", "a"),
				new Document("_id", 2).append("qty", 7), new Document("_id", 3).append("qty", 0)));
	}

	private static List<Document> all(MongoCollection<Document> c) {
		// Sorted by _id so that the before and after lists compare equal element by element.
		return c.find().sort(new Document("_id", 1)).into(new ArrayList<>());
	}

	private static HistoryEntry latest(String collection) throws Exception {
		// Takes the first entry returned for the collection, which these tests treat as the
		// newest.
		return new CollectionFactory(new DatabaseStore(connection, "shop")).findEntries(collection).get(0);
	}

	private static IdSet ids(Object... ids) {
		IdSet set = IdSet.create();
		for (Object id : ids) {
			set.add(DocumentId.of(id));
		}
		return set;
	}

	@Test
	void updateIsRecordedPreviewedAndUndone() throws Exception {
		List<Document> before = all(orders);
		// qty > 0 matches _id 1 and _id 2 but not _id 3, hence the recorded document count of 2;
		// the update also removes tag from _id 1.
		Document query = new Document("qty", new Document("$gt", 0));
		Document update = new Document("$set", new Document("qty", 0)).append("$unset", new Document("tag", ""));
		HistoryRecord record = new HistoryRecordBuilder().connection(connection).database("shop").collection("orders")
				.operation(HistoryOperation.Update).query(query).update(update).multi(true).build();

		// begin runs before updateMany so the documents can be captured before they change; it
		// yields an empty Optional when history is off.
		Optional<HistoryItem> item = HistoryRecorder.begin(record, Optional.empty()).get(20, TimeUnit.SECONDS);
		assertTrue(item.isPresent());
		UpdateResult result = orders.updateMany(query, update);
		HistoryRecorder.finish(record, item.get(), result);

		HistoryEntry entry = latest("orders");
		assertEquals(ActionType.Update, entry.getAction());
		assertEquals(2, entry.getDocumentCount());

		// The preview computes, for each changed document, the version a restore would write.
		CompareSide side = new CompareSide(connection.getId(), "shop", "orders");
		BulkJobContext preview = (BulkJobContext) new BulkJob(new BulkJobBuilder().withConnection(connection)
				.withTarget(entry.getRestoreOptions()).withDatabase(new CompareRowBase(side, side))
				.withAction(ActionType.Update).build()).submitAny().get(20, TimeUnit.SECONDS);
		assertEquals(2, preview.getChangeLog().getRecords().size());
		// The preview's original for _id 1 is the untouched document, including tag "a".
		assertEquals(before.get(0), preview.getStats().getOriginal(DocumentId.of(1)));

		// The ids 1 and 2 go in the first set and the other two sets stay empty; afterwards the
		// collection must equal its earlier state, tag included.
		new RestoreJob(new MongoConnection(), connection, "shop")
				.execute("orders", ids(1, 2), IdSet.create(), IdSet.create(), entry.getRestoreOptions(), ActionType.Update)
				.get(20, TimeUnit.SECONDS);
		assertEquals(before, all(orders));
	}

	@Test
	void deleteIsRecordedAndPutBack() throws Exception {
		List<Document> before = all(orders);
		// qty < 6 matches _id 1 (qty 5) and _id 3 (qty 0), leaving only _id 2, which is why one
		// document remains and two are recorded.
		Document query = new Document("qty", new Document("$lt", 6));
		HistoryRecord record = new HistoryRecordBuilder().connection(connection).database("shop").collection("orders")
				.operation(HistoryOperation.Delete).query(query).multi(true).build();
		HistoryItem item = HistoryRecorder.begin(record, Optional.empty()).get(20, TimeUnit.SECONDS).orElseThrow();
		DeleteResult result = orders.deleteMany(query);
		HistoryRecorder.finish(record, item, result);
		assertEquals(1, all(orders).size());

		HistoryEntry entry = latest("orders");
		assertEquals(ActionType.Delete, entry.getAction());
		assertEquals(2, entry.getDocumentCount());
		// All three id sets are empty here, and the restore is still expected to put both deleted
		// documents back.
		new RestoreJob(new MongoConnection(), connection, "shop")
				.execute("orders", IdSet.create(), IdSet.create(), IdSet.create(), entry.getRestoreOptions(), ActionType.Delete)
				.get(20, TimeUnit.SECONDS);
		assertEquals(before, all(orders));
	}

	@Test
	void nothingIsRecordedWhenHistoryIsOff() throws Exception {
		AiSettingsChecker.getInstance().setCollectionHistoryEnabled(false);
		HistoryRecord record = new HistoryRecordBuilder().connection(connection).database("shop").collection("orders")
				.operation(HistoryOperation.Delete).build();
		// With history off, begin completes with an empty Optional.
		assertTrue(HistoryRecorder.begin(record, Optional.empty()).get(20, TimeUnit.SECONDS).isEmpty());
	}

	@Test
	void housekeepingPurgesEntriesOlderThanTheLimit() throws Exception {
		HistoryRecord record = new HistoryRecordBuilder().connection(connection).database("shop").collection("stale")
				.operation(HistoryOperation.Delete).multi(true).build();
		// Inserted before begin, so the delete has one document to record.
		connection.getDatabase("shop").getCollection("stale").insertOne(new Document("_id", "x"));
		HistoryItem item = HistoryRecorder.begin(record, Optional.empty()).get(20, TimeUnit.SECONDS).orElseThrow();
		HistoryRecorder.finish(record, item, connection.getDatabase("shop").getCollection("stale").deleteMany(new Document()));
		assertEquals(1, new CollectionFactory(new DatabaseStore(connection, "shop")).findEntries("stale").size());

		AiSettingsChecker settings = AiSettingsChecker.getInstance();
		settings.setPurgeBySize(false);
		settings.setPurgeByAge(true);
		// An age limit of zero days, so the entry just recorded already counts as old enough to
		// purge.
		settings.setPurgeAge("0:Day(s)");
		// Resetting the cleanup version to 0 lets the one-time purge run; the check at the end
		// expects it to be 1 afterwards.
		settings.setHistoryCleanupVersion(0);
		// The start-up housekeeping: the one-time purge, then the cleaner the history manager runs
		// (here on this thread, so that nothing reads the history while it works).
		new HistoryPurger().purgeAsync().get(20, TimeUnit.SECONDS);
		new HistoryCleaner(new HistoryManager()).run();
		assertTrue(new CollectionFactory(new DatabaseStore(connection, "shop")).findEntries("stale").isEmpty());
		assertEquals(1, settings.getHistoryCleanupVersion());
	}
}
