package app.query.lookup;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.CollectionTab;
import app.query.masking.MaskingUtils;
import app.scan.engine.ScannerState;
import app.scan.engine.Scanners;
import app.utils.FeatureFlag;
import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.document.DocumentAttribute;

/**
 * Viewer PII masking, first look: when a collection opens in its tab, a sample of the collection
 * is scanned before the first page shows, so a field that holds e-mail addresses only further on in
 * the collection is already hidden on the first page.
 */
class FirstLookTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		startServer(home);
		System.setProperty("3t.featureFlags", "vpm=true");
		FeatureFlag.init();
		// as at the program's start: the scanner engine loads in the background before any page
		Scanners.preload(FeatureFlag.VIEWER_PII_MASKING::isEnabled);
		// Waits at most 30 s for the default scanner to be READY; past that the test goes on, and
		// the masking assertions below decide.
		long loaded = System.currentTimeMillis() + 30_000;
		while (Scanners.defaultScanner().state() != ScannerState.READY && System.currentTimeMillis() < loaded) {
			Thread.sleep(50);
		}
		openWindow();
		connection = connect(false);
		// The first page (10 documents) holds no e-mail address; the rest of the collection does. Fewer
		// than 32 documents: the in-process server's $sample sorts them in a random order, which
		// Java's sort can refuse ("Comparison method violates its general contract") on longer lists.
		List<Document> leads = new ArrayList<>();
		// _id 0 to 14 hold "not given" and 15 to 29 an address, so a page of 10 from offset 0 (_id
		// 0 to 9) shows no address itself.
		for (int i = 0; i < 30; i++) {
			leads.add(new Document("_id", i).append("contact", i < 15 ? "not given" : "lead" + i + "@example.com")
					.append("remark", "call back"));
		}
		connection.getDatabase("crm").getCollection("leads").insertMany(leads);
	}

	@AfterAll
	static void stop() {
		stopWindow();
		// Cleared and read again, so flags read later in the same JVM no longer have vpm on.
		System.clearProperty("3t.featureFlags");
		FeatureFlag.init();
	}

	@Test
	void theFirstPageOfAnOpenedCollectionHidesTheFieldsOfItsSample() {
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "crm", "leads", null), "TREE");
		tab.loadPage(10, 0, false);
		assertTrue(pumpUntil(() -> tab.getView() != null && !tab.getView().getDocuments().getDocuments().isEmpty()),
				"the first page did not show");
		List<?> shown = tab.getView().getDocuments().getDocuments();
		assertEquals(10, shown.size());
		DocumentAttribute first = (DocumentAttribute) shown.get(0);
		assertEquals(0, first.getChild("_id").getValue());
		// Hidden although its own value is "not given": only the sample can have marked it.
		assertTrue(MaskingUtils.isHidden(first.getChild("contact")), "the sample found e-mails in contact");
		// remark holds no address anywhere, so masking stays per field.
		assertFalse(MaskingUtils.isHidden(first.getChild("remark")));
	}
}
