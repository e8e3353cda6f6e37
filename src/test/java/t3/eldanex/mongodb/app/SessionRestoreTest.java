package t3.eldanex.mongodb.app;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.CollectionTab;
import app.eldanex.gui.OpenConnectionsTreeView;
import app.utils.connman.MongoServerConnection;
import t3.mcp.tabs.TabRegistry;
import t3.utils.settings.view.AiViewType;
import t3.utils.state.StateManager;
import t3.utils.swt.tabs.TabItem;

/**
 * The session's state across an exit and the next start: two collection tabs (one with its own
 * filter in the table view) and the collapsed sidebar are saved when the user closes the window,
 * and the next start, as ApplicationRunner runs it, opens the connection and both tabs again with
 * their query and view, in the collapsed layout; a third tab the user closed stays closed.
 */
class SessionRestoreTest {

	@TempDir
	static Path home;

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void tabsAndLayoutComeBackAtTheNextStart() throws Exception {
		// Both starts load the same state folder, so the second sees what the first saved.
		Path state = home.resolve("state");
		startServer(home);
		// the first start: the state of the last session is read, its saving started
		StateManager.load(state);
		StateManager.getInstance().start();
		openWindow();
		MongoServerConnection connection = connect(true);
		// Two of the three orders have qty above 2, so the filtered table later shows 2 rows.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("qty", 5), new Document("_id", 2).append("qty", 1),
				new Document("_id", 3).append("qty", 9)));
		connection.getDatabase("shop").getCollection("users").insertOne(new Document("_id", "ann"));
		connection.getDatabase("shop").getCollection("carts").insertOne(new Document("_id", 1));
		openCollection("users");
		CollectionTab filtered = openCollection("orders");
		filtered.setFilter("{qty: {$gt: 2}}");
		filtered.showViewType(AiViewType.TABLE_VIEW);
		filtered.runQuery();
		// The filtered query finishes before the next tab is opened.
		waitFor(() -> !filtered.isRunning());
		// a third tab, closed with View > Close Tab, does not come back
		openCollection("carts");
		Menu view = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> i.getText().equals("&View"))
				.findFirst().orElseThrow().getMenu();
		// Sent by hand as if the user opened the menu, so its items match the current tab before
		// Close Tab is checked.
		view.notifyListeners(SWT.Show, new Event());
		// The text after a tab is the accelerator, and "&" marks the mnemonic.
		MenuItem closeTab = Arrays.stream(view.getItems()).filter(i -> i.getText().split("\t")[0].equals("C&lose Tab"))
				.findFirst().orElseThrow();
		assertTrue(closeTab.isEnabled());
		closeTab.notifyListeners(SWT.Selection, new Event());
		flush();
		// Only users and orders remain open.
		assertEquals(2, tabs().length);
		// the sidebar is collapsed just before the exit
		window.setTreeCollapsed(true);
		assertTrue(window.isTreeCollapsed());

		// File > Exit closes the shell; the program's shutdown then stops the state manager
		shell.close();
		assertTrue(shell.isDisposed());
		// Stopped by hand, as the program's shutdown would after the window closes.
		StateManager.getInstance().stop();

		// the next start (in this JVM, the tab registry still follows the first window's tabs)
		TabRegistry.getInstance().reset();
		StateManager.load(state);
		openWindow();
		// The runner's private mainWindow is pointed at the reopened window, so syncSessionState
		// restores into it as at a real start.
		Field mainWindow = ApplicationRunner.class.getDeclaredField("mainWindow");
		mainWindow.setAccessible(true);
		mainWindow.set(null, window);
		ApplicationRunner.syncSessionState();

		// Tabs come back asynchronously: waits until at least two are connected, have a view and
		// no query running.
		waitFor(() -> tabs().length >= 2 && Arrays.stream(tabs()).allMatch(t -> t.getConnection() != null && t.getView() != null && !t.isRunning()));
		CollectionTab[] tabs = tabs();
		// Order is kept: users was opened first.
		assertEquals(List.of("users", "orders"), Arrays.stream(tabs).map(CollectionTab::getCollectionName).toList());
		assertEquals("{qty: {$gt: 2}}", tabs[1].getQuery());
		assertTrue(tabs[1].isTableView());
		// 2 rows: the orders with qty 5 and 9.
		waitFor(() -> tables(tabs[1].getView().getTableView()).stream().anyMatch(t -> t.getItemCount() == 2));
		assertTrue(window.isTreeCollapsed(), "the sidebar stays collapsed");
	}

	private static CollectionTab[] tabs() {
		return Arrays.stream(window.getTabFolder().getTabItems()).map(TabItem::getControl)
				.filter(CollectionTab.class::isInstance).map(CollectionTab.class::cast).toArray(CollectionTab[]::new);
	}

	/**
	 * Depth-first list of tables under control; a Table is not searched further.
	 */
	private static List<Table> tables(Control control) {
		List<Table> found = new ArrayList<>();
		if (control instanceof Table table) {
			found.add(table);
		} else if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				found.addAll(tables(child));
			}
		}
		return found;
	}

	/** Opens the collection of "shop" from the connection tree, as its Open Collection does. */
	private static CollectionTab openCollection(String name) {
		OpenConnectionsTreeView tree = window.getTreeView();
		TreeItem local = waitForItem(() -> tree.getTree().getItems(), "local");
		tree.getTree().setSelection(local);
		tree.addSelected();
		// Each level is expanded and then waited for, since its children can appear after the
		// expand returns.
		tree.getTreeViewer().expandToLevel(local.getData(), 1);
		TreeItem shop = waitForItem(local::getItems, "shop");
		tree.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem collections = waitForItem(shop::getItems, "Collections");
		tree.getTreeViewer().expandToLevel(collections.getData(), 1);
		tree.getTree().setSelection(waitForItem(collections::getItems, name));
		tree.openCollection(null);
		// The newly opened collection is the selected tab.
		CollectionTab tab = (CollectionTab) window.getTabFolder().getSelectedItem().getControl();
		waitFor(() -> tab.getView() != null && !tab.isRunning());
		return tab;
	}
}

