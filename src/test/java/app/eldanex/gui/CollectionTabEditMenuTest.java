/*
 * Checks that a collection tab opened on shop.orders loads its two seeded documents, and that the
 * Edit menu behaves correctly once the tab shows the JSON view: after a Show event, its first item
 * reads "&Copy" and its field item is disabled. The @BeforeAll step starts the window through
 * WindowFixture and seeds the collection, and @AfterAll stops it, so the whole class shares the
 * static connection and the fixture's window.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.docsview.DocsPanel;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.shortcuts.ShortcutTable;

/**
 * A collection opened from the connection tree shows its documents in a collection tab, and the
 * Edit menu follows the view the tab shows: the JSON view owns its text selection, so the field
 * items are off there and "Copy" copies the text.
 */
class CollectionTabEditMenuTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// The returned connection is kept so that the documents inserted next reach the same
		// server the window reads from.
		connection = startWindow(home, false);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void collectionOpensInATabAndTheEditMenuFollowsItsView() {
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "shop", "orders", null), "TREE");
		assertNotNull(tab);
		assertEquals("shop", tab.getDatabaseName());
		assertEquals("orders", tab.getCollectionName());
		// With 50 as the page size, both seeded documents fit on one page; the wait below counts
		// them as 2 tree items.
		tab.loadPage(50, 0, false);
		waitFor(() -> tab.getView() != null && tab.getView().getTreeView().getTree().getItemCount() == 2);

		// The menu bar is built fresh for this test, so the controller's Edit menu is item 0. Its
		// items are taken by position: 0 is the text Copy and 2 is the field item checked below.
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
		// The Show event is sent by hand so the items are checked in the state they take when the
		// menu opens over the JSON view.
		edit.notifyListeners(SWT.Show, new Event());
		assertEquals("&Copy", copyText.getText());
		assertFalse(copyField.getEnabled());
	}
}
