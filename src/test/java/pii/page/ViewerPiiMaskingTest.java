/*
 * Reads result pages through BoundedBatchFetcher with the viewer PII masking feature flag on, and
 * checks which fields come back hidden. The flag is set as a system property before
 * FeatureFlag.init. An in-memory server bound on a free port holds crm.people, whose documents
 * each have an e-mail address, a card number, a plain remark and a count. fetch runs the fetcher
 * on the calling thread and returns the documents of the completed page. The second test relies on
 * hidden fields found on one page carrying over to a later page of the same collection.
 */
package pii.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.query.masking.MaskingUtils;
import app.scan.engine.ScannerState;
import app.scan.engine.Scanners;
import app.utils.DocumentQueryResult;
import app.utils.FeatureFlag;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentAttribute;
import t3.utils.hex.paging.BoundedBatchFetcher;
import t3.utils.hex.paging.PageResultListener;
import t3.utils.query.find.FindQuery;

/**
 * Viewer PII masking: a result page read through the program's page fetcher, with the viewer PII
 * masking flag on, comes back with the personal values hidden by the scanner and the rest shown.
 */
class ViewerPiiMaskingTest {

	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// Set before FeatureFlag.init so the flags are read with this value.
		System.setProperty("3t.featureFlags", "vpm=true");
		FeatureFlag.init();
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("pii");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			// For i = 0..2, contact is person{i}@example.com, card is the same card number in
			// every document, and visits is i.
			people.add(new Document("_id", i).append("contact", "person" + i + "@example.com")
					.append("remark", "likes tea").append("card", "4111 1111 1111 1111")
					.append("visits", i));
		}
		connection.getDatabase("crm").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		connection.close();
		server.shutdownNow();
	}

	@Test
	void resultPageHidesDetectedValues() {
		// _id < 10 matches the three seeded documents but not the _id 10 document that the other
		// test inserts, whichever test runs first.
		List<DocumentAttribute> documents = fetch(new Document("_id", new Document("$lt", 10)));
		assertEquals(3, documents.size());
		for (DocumentAttribute document : documents) {
			assertTrue(MaskingUtils.isHidden(document.getChild("contact")), "e-mail hidden");
			assertTrue(MaskingUtils.isHidden(document.getChild("card")), "card number hidden");
			assertFalse(MaskingUtils.isHidden(document.getChild("remark")), "plain text shown");
			assertFalse(MaskingUtils.isHidden(document.getChild("visits")), "numbers shown");
		}
		// The default scanner is expected to be READY once the page has been masked.
		assertEquals(ScannerState.READY, Scanners.defaultScanner().state());
	}

	@Test
	void fieldsFoundOnOnePageStayHiddenOnTheNext() {
		connection.getDatabase("crm").getCollection("people")
				.insertOne(new Document("_id", 10).append("contact", "not given").append("remark", "new"));
		// The first page finds e-mails in "contact"; the next page's "contact" holds none, but the
		// collection remembers the field.
		fetch(new Document("_id", new Document("$lt", 10)));
		// This page holds only _id 10, whose contact is "not given".
		List<DocumentAttribute> next = fetch(new Document("_id", 10));
		assertEquals(1, next.size());
		assertTrue(MaskingUtils.isHidden(next.get(0).getChild("contact")));
		assertFalse(MaskingUtils.isHidden(next.get(0).getChild("remark")));
	}

	private static List<DocumentAttribute> fetch(Document filter) {
		AtomicReference<DocumentQueryResult> page = new AtomicReference<>();
		FindQuery query = FindQuery.create(connection, "crm", "people").withFilter(filter);
		// run() executes on this thread, so the listener has been called by the time it returns.
		new BoundedBatchFetcher(connection, query, 100, 1000, 50, new PageResultListener() {
			@Override
			public void onComplete(DocumentQueryResult result) {
				page.set(result);
			}

			@Override
			public void onAbort(DocumentQueryResult partial) {
			}

			@Override
			public void onFailure(DocumentQueryResult partial, Throwable error) {
			}
		}).run();
		assertNotNull(page.get(), "the page completes");
		return page.get().documents();
	}
}
