package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.Connection2;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionSettings;
import app.utils.docsview.DocsPanel;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connman.model.ServerEntry;
import t3.utils.shortcuts.ShortcutTable;

/**
 * A collection opened from the connection tree shows its documents in a collection tab, and the
 * Edit menu follows the view the tab shows: the JSON view owns its text selection, so the field
 * items are off there and "Copy" copies the text.
 */
class CollectionTabEditMenuTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static Display display;
	private static Shell shell;
	private static AppWindow window;
	private static Connection2 connection;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		int port = mongo.bind().getPort();
		ConnectionSettings local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", port));
		local.setServerSelectionTimeoutMs(3000);
		ConnectionManager2.getInstance().add(local);

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 900);
		window = AppWindow.create(shell);
		window.setMongoApp(new MongoApp(window));
		shell.open();
		connection = window.getMongoApp().openConnection(local.getId(), false);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		mongo.shutdownNow();
	}

	@Test
	void collectionOpensInATabAndTheEditMenuFollowsItsView() {
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "shop", "orders", null), "TREE");
		assertNotNull(tab);
		assertEquals("shop", tab.getDatabaseName());
		assertEquals("orders", tab.getCollectionName());
		tab.loadPage(50, 0, false);
		waitFor(() -> tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == 2);

		Menu bar = new Menu(shell, SWT.BAR);
		new EditMenuController(window, bar, window::getTabFolder, new ShortcutTable()).populateEditMenu();
		Menu edit = bar.getItem(0).getMenu();
		MenuItem copyText = edit.getItem(0);
		MenuItem copyField = edit.getItem(2);
		tab.getView().setFocus();

		DocsPanel panel = window.getDocs(window.getTabFolder());
		assertNotNull(panel);
		tab.getView().showJson();
		assertTrue(panel.isJsonView());
		edit.notifyListeners(SWT.Show, new Event());
		assertEquals("&Copy", copyText.getText());
		assertFalse(copyField.getEnabled());
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
