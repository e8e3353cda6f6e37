/*
 * Drives a full comparison through the running main window: the source is a collection on the
 * window's own connection, and the target is on a second, in-memory MongoDB server added as
 * connection "other". The test seeds both sides so that each result category occurs exactly once.
 * It then walks the tree down to the collection, builds the Compare/Sync tab, picks the target
 * through the combos and compares. Finally it checks the summary, the side-by-side view and the
 * sync. waitFor, button, window and the start/stop calls come from the static WindowFixture
 * import; item, combos, choose and press are local helpers that wait for or fire UI events.
 */
package t3.datacompare.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.eldanex.gui.OpenConnectionsTreeView;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.compare.ui.ComparePanel;
import t3.utils.connlist.ColorableItem;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DiffType;
import t3.utils.document.DocumentNode;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

/**
 * Compare To... on a collection selected in the main window's tree: the Compare/Sync tab opens with
 * the collection as its source, a collection of a second connection is chosen as the target, Compare
 * opens the result tab, which lists the differences, shows a differing pair side by side and writes
 * the selected differences to the target.
 */
class ComparisonControlTest {

	/**
	 * JUnit fills this static field with one temporary directory shared by the whole class.
	 */
	@TempDir
	static Path home;
	private static MongoServerConnection connection;
	private static MongoServer otherServer;
	private static MongoServerConnection other;

	@BeforeAll
	static void start() {
		connection = startWindow(home, true);
		// bind() picks a free port, which is read back for the connection settings.
		otherServer = new MongoServer(new MemoryBackend());
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("other");
		settings.setStandaloneAddress(new ServerEntry("localhost", otherServer.bind().getPort()));
		// Bounds how long the driver looks for the server, so an unreachable server fails within
		// three seconds.
		settings.setServerSelectionTimeoutMs(3000);
		// The connection is opened by its settings id, so it is registered with the manager first.
		MongoConnectionManager.getInstance().add(settings);
		other = window.getMongoApp().openConnection(settings.getId(), true);
	}

	@AfterAll
	static void stop() {
		stopWindow();
		// The in-memory server is shut down after the window, which still holds a connection to
		// it.
		otherServer.shutdownNow();
	}

	@Test
	void compareToOpensItsTabComparesAndSynchronisesTheSelection() {
		MongoCollection<Document> source = connection.getDatabase("a").getCollection("c");
		MongoCollection<Document> target = other.getDatabase("b").getCollection("c");
		// Source ids 1, 2 and 3 against target ids 1 (equal), 2 (v 99 instead of 2) and 4 give one
		// identical, one differing, one source-only (3) and one target-only (4) document, which is
		// the summary asserted below.
		for (int i = 1; i <= 3; i++) {
			source.insertOne(new Document("_id", i).append("v", i).append("name", "n" + i));
		}
		target.insertOne(new Document("_id", 1).append("v", 1).append("name", "n1"));
		target.insertOne(new Document("_id", 2).append("v", 99).append("name", "n2"));
		target.insertOne(new Document("_id", 4).append("v", 4));

		// the collection a.c selected in the tree
		OpenConnectionsTreeView view = window.getTreeView();
		// Tree levels fill in after expansion, so each lookup waits for an item whose text starts
		// with the name.
		TreeItem local = item(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(local);
		view.addSelected();
		view.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem a = item(local::getItems, "a");
		view.getTreeViewer().expandToLevel(a.getData(), 1);
		TreeItem collections = item(a::getItems, "Collections");
		view.getTreeViewer().expandToLevel(collections.getData(), 1);
		TreeItem c = item(collections::getItems, "c");

		// What Collection > Compare To... opens past the licence check (TabOpener.openCompareSyncTab).
		DTabFolder context = window.getTabFolder().getConnectionContext();
		TabFolderManager manager = context.getManager();
		TabItem tab = manager.newTab(context, false);
		tab.setShowClose(true);
		tab.setText("Compare/Sync");
		// The tree item's data, cast to ColorableItem, becomes the comparison's source.
		ComparePanel panel = ComparePanel.create(context, tab, null, connection.getSettings(), window.getHistory(),
				(ColorableItem) c.getData());
		tab.setControl(panel);
		manager.add(tab);

		// The Target group's combos in child order: connection, database, collection.
		Combo[] targetSide = combos(panel, "Target");
		choose(targetSide[0], "other");
		choose(targetSide[1], "b");
		choose(targetSide[2], "c");
		press(panel, "Add Comparison");
		// Add Comparison must have produced exactly one source/target pair before Compare is
		// pressed.
		assertEquals(1, panel.getComparisons().size());
		press(panel, "Compare");

		// Compare finishes later, so the wait lasts until the active tab is the result control and
		// its summary is filled.
		waitFor(() -> manager.getActiveTabContent() instanceof ComparisonControl result
				&& !result.getSummary().isEmpty());
		ComparisonControl control = (ComparisonControl) manager.getActiveTabContent();
		assertTrue(control.getSummary().contains("1 identical, 1 differing, 1 source only, 1 target only"),
				control.getSummary());
		// Three rows: the differing, source-only and target-only documents; the identical one is
		// not listed.
		assertEquals(3, control.getTable().getItemCount());

		// the differing pair side by side, its differing field marked
		int index = -1;
		// Keeps the last differing row; with the seeded data there is exactly one.
		for (int i = 0; i < control.getShownRows().size(); i++) {
			if (control.getShownRows().get(i).getType() == DiffType.DIFFERING) {
				index = i;
			}
		}
		control.getTable().setSelection(index);
		// Table.setSelection sends no Selection event, so the listener is notified by hand.
		control.getTable().notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
		waitFor(() -> control.getPairs().getLeftView().getTree().getItemCount() == 1);
		TreeItem doc = control.getPairs().getRightView().getTree().getItem(0);
		// The document's child rows; column 0 holds the field name.
		TreeItem v = Arrays.stream(doc.getItems()).filter(i -> "v".equals(i.getText(0))).findFirst().orElse(null);
		assertNotNull(v);
		assertEquals(DiffType.DIFFERING, ((DocumentNode) v.getData()).getDiffType());

		// everything listed goes to the target
		control.getTable().selectAll();
		press(control, "Sync Selected to Target");
		waitFor(() -> control.getTable().getItemCount() == 0 && control.getStatus().contains("Synchronized"));
		// After the sync, id 2 carries the source's v = 2, ids 1 to 3 remain, and target-only id 4
		// has been deleted, leaving 3 documents.
		assertEquals(2, target.find(new Document("_id", 2)).first().get("v"));
		assertEquals(3, target.countDocuments());
		assertEquals(0, target.countDocuments(new Document("_id", 4)));
	}

	private static TreeItem item(Supplier<TreeItem[]> items, String text) {
		TreeItem[] found = new TreeItem[1];
		// The assignment inside the condition keeps the match in the one-element array so it can
		// be returned after the wait.
		waitFor(() -> (found[0] = Arrays.stream(items.get()).filter(i -> i.getText().startsWith(text)).findFirst()
				.orElse(null)) != null);
		return found[0];
	}

	/** The connection, database and collection combos of the side with the title. */
	private static Combo[] combos(Composite parent, String side) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Group group && side.equals(group.getText())) {
				// Only direct Combo children of the group, in child order.
				return Arrays.stream(group.getChildren()).filter(Combo.class::isInstance).toArray(Combo[]::new);
			}
		}
		throw new AssertionError("no side " + side);
	}

	private static void choose(Combo combo, String item) {
		// A combo's items appear only after the previous choice is handled, so the wait comes
		// before the selection.
		waitFor(() -> combo.indexOf(item) >= 0);
		// select() sends no Selection event, so the listeners are notified next.
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}

	private static void press(Composite parent, String text) {
		Button button = button(parent, text);
		assertNotNull(button, text);
		// A real Event object is passed rather than null.
		button.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
	}
}
