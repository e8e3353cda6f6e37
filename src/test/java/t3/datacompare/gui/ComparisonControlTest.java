package t3.datacompare.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.utils.connman.Connection2;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import eldanex.compare.row.DiffRow;
import t3.datacompare.model.CompareRowBase;
import t3.datacompare.model.CompareSide;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentNode;
import t3.utils.sync.Side;

/**
 * The comparison result tab against the MongoDB stand-in: it compares on opening, lists the
 * differences, shows a selected pair side by side with its differing fields marked, and writes the
 * selected differences to the target.
 */
class ComparisonControlTest {

	@TempDir
	static Path home;

	private static MongoServer server;
	private static Connection2 connection;

	@BeforeAll
	static void startServer() throws Exception {
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("compare-ui");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
	}

	@AfterAll
	static void stopServer() throws Exception {
		connection.close();
		server.shutdownNow();
	}

	private static void pumpUntil(Display display, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	@Test
	void comparesShowsAPairAndSynchronisesTheSelection() {
		MongoCollection<Document> source = connection.getDatabase("a").getCollection("c");
		MongoCollection<Document> target = connection.getDatabase("b").getCollection("c");
		for (int i = 1; i <= 3; i++) {
			source.insertOne(new Document("_id", i).append("v", i).append("name", "n" + i));
		}
		target.insertOne(new Document("_id", 1).append("v", 1).append("name", "n1"));
		target.insertOne(new Document("_id", 2).append("v", 99).append("name", "n2"));
		target.insertOne(new Document("_id", 4).append("v", 4));

		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		try {
			CompareRowBase row = new CompareRowBase(new CompareSide(UUID.randomUUID(), "a", "c"),
					new CompareSide(UUID.randomUUID(), "b", "c"));
			DataCompareJob job = new DataCompareJob("job").add(row);
			ComparisonControl control = ComparisonControl.create(shell, job.getComparisons().get(0), "a.c <-> b.c",
					connection, connection, null);
			shell.open();
			pumpUntil(display, () -> !control.getSummary().isEmpty());
			assertTrue(control.getSummary().contains("1 identical, 1 differing, 1 source only, 1 target only"),
					control.getSummary());
			assertEquals(3, control.getTable().getItemCount());

			// the differing pair side by side
			int index = -1;
			for (int i = 0; i < control.getShownRows().size(); i++) {
				if (control.getShownRows().get(i).getType() == DiffType.DIFFERING) {
					index = i;
				}
			}
			control.getTable().setSelection(index);
			control.getTable().notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
			pumpUntil(display, () -> control.getPairs().getLeftView().getTree().getItemCount() == 1);
			TreeItem doc = control.getPairs().getRightView().getTree().getItem(0);
			TreeItem v = null;
			for (TreeItem child : doc.getItems()) {
				if ("v".equals(child.getText(0))) {
					v = child;
				}
			}
			assertNotNull(v);
			assertEquals(DiffType.DIFFERING, ((DocumentNode) v.getData()).getDiffType());
			assertEquals("99", v.getText(1).replace("NumberInt(", "").replace(")", ""));

			// everything listed goes to the target
			control.getTable().selectAll();
			control.syncSelected(Side.SOURCE);
			pumpUntil(display, () -> control.getTable().getItemCount() == 0 && control.getStatus().contains("Synchronized"));
			assertEquals(2, target.find(new Document("_id", 2)).first().get("v"));
			assertEquals(3, target.countDocuments());
			assertEquals(0, target.countDocuments(new Document("_id", 4)));
			for (DiffRow r : control.getController().getRows()) {
				throw new AssertionError("row left: " + r.getType());
			}
		} finally {
			shell.dispose();
		}
	}
}
