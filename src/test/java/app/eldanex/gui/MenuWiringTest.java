/*
 * Walks the main window's connection tree from the connection down to a collection's Indexes
 * folder, checks the context menu and the menu bar's menus against that selection, and then opens
 * a server status for a single server to check that the selected connection's server list stays
 * unchanged. Both tests share the window that start() opens once, and they use WindowFixture's
 * shared window, shell and wait helpers.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;

/**
 * The main window's menus follow the tree selection: the Indexes folder of a collection offers
 * "Add Index...", and the menu bar's menus update for a selected collection without failing on the
 * items the licence leaves out.
 */
class MenuWiringTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		// Inserting one document creates the shop database and its orders collection, so both
		// appear under the connection in the tree.
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void menusFollowTheTreeSelection() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(local);
		view.addSelected();
		// The calls nest: each expand opens one level and hands waitForItem a supplier of that
		// item's children, so the path reads local, shop, Collections, orders from the inside out.
		TreeItem orders = waitForItem(
				expand(view, waitForItem(expand(view, waitForItem(expand(view, local), "shop")), "Collections")), "orders");
		TreeItem indexes = waitForItem(expand(view, orders), "Indexes");

		view.getTree().setSelection(indexes);
		Menu context = view.getTree().getMenu();
		// Show is fired by hand so that the menu's listeners build its items as they would when
		// the menu opens.
		context.notifyListeners(SWT.Show, new Event());
		// The expected text keeps its mnemonic ampersand, and the failure message lists every item
		// that was offered.
		assertTrue(Arrays.stream(context.getItems()).anyMatch(i -> i.getText().equals("Add Inde&x...")),
				() -> Arrays.stream(context.getItems()).map(MenuItem::getText).toList().toString());

		view.getTree().setSelection(orders);
		for (MenuItem top : shell.getMenuBar().getItems()) {
			// Every top-level menu's Show listeners run with the collection selected, and a
			// failure is labelled with that menu's text.
			assertDoesNotThrow(() -> top.getMenu().notifyListeners(SWT.Show, new Event()), top.getText());
		}
	}

	private static Supplier<TreeItem[]> expand(OpenConnectionsTreeView view, TreeItem item) {
		// Returns a supplier rather than a snapshot, so that later reads see children that are
		// added after the expansion.
		view.getTreeViewer().expandToLevel(item.getData(), 1);
		return item::getItems;
	}

	@Test
	void serverStatusOfOneServerLeavesTheSelectedConnectionAsItIs() {
		OpenConnectionsTreeView view = window.getTreeView();
		view.getTree().setSelection(waitForItem(() -> view.getTree().getItems(), "local"));
		// A copy is taken first so that the comparison below checks the settings as they are after
		// the status opens.
		List<ServerEntry> servers = List.copyOf(connection.getSettings().getServerEntries());
		MongoServer member = new MongoServer(new MemoryBackend());
		try {
			// as the Server Status submenu's item for one server of the connection
			ServerEntry one = new ServerEntry("localhost", member.bind().getPort());
			MongoServerConnection shown = window.getEventHub().openServerStatus(one).getConnection();
			assertEquals(servers, connection.getSettings().getServerEntries());
			assertEquals(List.of(one), shown.getServers());
		} finally {
			// Shut down in finally so that the extra server stops even when an assertion fails.
			member.shutdownNow();
		}
	}
}
