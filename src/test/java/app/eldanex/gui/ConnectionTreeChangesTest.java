/*
 * Seeds shop.orders and opens the "local" connection in the tree once for the whole class, then
 * drives the tree's context menu, the menu bar and the Connection Manager. Dialogs raised by a
 * menu action are answered by a 100 ms display timer queued before the action runs, so it is
 * already polling when a dialog appears. answering types the given names and presses OK, records
 * the titles of error dialogs, and fails if any name was never asked for. The tree helpers expand
 * one level at a time and return suppliers, so waitForItem can poll the children until the
 * server's data shows. All tests share one tree and one server.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionManagerWindow;
import t3.utils.connlist.ConnectionGroup;

/**
 * The connection tree follows the server: Refresh on a connection, on a database and Refresh All
 * read what another client made (also a new collection of a database already shown); an Edit in
 * the Connection Manager shows in the tree, with no Export dialog; databases and collections added
 * from the tree show in it (and stay after a Refresh); Rename Collection renames on the server; a
 * refused Add Collection says so under its own title; Collection > Open Collection Tab opens the
 * collection selected in the tree.
 */
class ConnectionTreeChangesTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;
	private static OpenConnectionsTreeView view;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		// The one document makes shop exist on the server before the tree lists its databases.
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
		view = window.getTreeView();
		// Selecting "local" and calling addSelected once here opens the connection for every test.
		view.getTree().setSelection(local());
		view.addSelected();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void refreshReadsWhatAnotherClientMade() {
		connection.getDatabase("outside").getCollection("c1").insertOne(new Document("_id", 1));
		view.getTree().setSelection(local());
		// Refreshing the connection reads its database list again, so "outside", made after the
		// tree was filled, appears with its collection.
		contextMenu("Refresh Selected Item");
		waitForItem(collections("outside"), "c1");

		// Two databases refreshed one after the other, the second within the tree's refresh throttle.
		waitForItem(collections("shop"), "orders");
		connection.getDatabase("shop").getCollection("later").insertOne(new Document("_id", 1));
		connection.getDatabase("outside").getCollection("c2").insertOne(new Document("_id", 1));
		TreeItem shop = waitForItem(children(local()), "shop");
		TreeItem outside = waitForItem(children(local()), "outside");
		view.getTree().setSelection(shop);
		contextMenu("Refresh Selected Item");
		view.getTree().setSelection(outside);
		contextMenu("Refresh Selected Item");
		// Both refreshes must take effect: shop gains "later" and outside gains "c2". A refresh
		// lost to the throttle would leave one of them missing.
		waitForItem(collections("shop"), "later");
		waitForItem(collections("outside"), "c2");

		connection.getDatabase("third").getCollection("c3").insertOne(new Document("_id", 1));
		contextMenu("Refresh All");
		// Refresh All has to reach a database, "third", that was created after the last refresh.
		waitForItem(collections("third"), "c3");
	}

	@Test
	void refreshReadsNewCollectionsOfAShownDatabase() {
		waitForItem(collections("shop"), "orders");
		// A second MongoClient on the fixture server's port writes the new collections, so the
		// change comes from a client other than the window's connection.
		try (MongoClient other = MongoClients.create("mongodb://localhost:" + mongo.getLocalAddress().getPort())) {
			other.getDatabase("shop").getCollection("returns").insertOne(new Document("_id", 1));
			view.getTree().setSelection(local());
			contextMenu("Refresh Selected Item");
			waitForItem(collections("shop"), "returns");

			other.getDatabase("shop").getCollection("exchanges").insertOne(new Document("_id", 1));
			contextMenu("Refresh All");
			waitForItem(collections("shop"), "exchanges");
		}
	}

	@Test
	void editInTheConnectionManagerShowsTheEditedConnection() {
		// Connection Manager: Edit... on "local", renamed "local edited" (the other tests find it by
		// its start), OK, then the manager is closed; any other dialog on the way is noted and closed.
		List<String> others = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 30_000;
		// step[0] marks that Edit... was sent, step[1] that the edit dialog was answered, and
		// step[2] is set after setActive returns so that a still-queued poll stops rescheduling.
		boolean[] step = new boolean[3];
		Runnable[] driver = new Runnable[1];
		driver[0] = () -> {
			if (step[2]) {
				return;
			}
			// The next poll is queued first, so every early return below still keeps polling; only
			// step[2] ends the chain.
			display.timerExec(100, driver[0]);
			Shell manager = null;
			for (Shell open : display.getShells()) {
				// The main shell and any disposed or hidden shell are skipped.
				if (open == shell || open.isDisposed() || !open.isVisible()) {
					continue;
				}
				if (open.getData() instanceof ConnectionManagerWindow) {
					manager = open;
				} else if (open.getText().equals("Edit Connection - local")) {
					find(open, Text.class).setText("local edited");
					button(open, "OK").notifyListeners(SWT.Selection, new Event());
					step[1] = true;
					return;
				} else {
					// Any other dialog, such as an Export dialog, is recorded and closed; the
					// assertion below expects none.
					others.add(open.getText());
					open.close();
					return;
				}
			}
			if (manager == null) {
				return;
			}
			// After the edit dialog's OK, or after 30 s, closing the manager lets setActive
			// return.
			if (step[1] || System.currentTimeMillis() >= deadline) {
				manager.close();
			} else if (find(manager, Tree.class).getSelectionCount() == 0) {
				((ConnectionManagerWindow) manager.getData()).selectItems(List.of(local));
			} else if (!step[0]) {
				step[0] = true;
				select(find(manager, Tree.class).getMenu(), "Edit...");
			}
		};
		display.timerExec(100, driver[0]);
		window.getMongoApp().setActive(true);
		step[2] = true;

		// An empty list means no dialog other than the manager and the edit dialog appeared during
		// the edit.
		assertEquals(List.of(), others);
		waitForItem(() -> view.getTree().getItems(), "local edited");
	}

	@Test
	void addedDatabasesAndCollectionsShow() {
		view.getTree().setSelection(local());
		// Add Database... takes two names in turn: the database "made", then its first collection
		// "first".
		answering(List.of("made", "first"), () -> menuBar("Database", "Add Database..."));
		waitForItem(collections("made"), "first");

		view.getTree().setSelection(waitForItem(children(local()), "shop"));
		answering(List.of("added"), () -> menuBar("Database", "Add Collection..."));
		waitForItem(collections("shop"), "added");

		// Refresh reads the collections from the server again.
		view.getTree().setSelection(local());
		contextMenu("Refresh Selected Item");
		waitForItem(collections("shop"), "added");
	}

	@Test
	void renameCollectionRenamesOnTheServer() {
		connection.getDatabase("rename").getCollection("before").insertOne(new Document("_id", 1));
		view.getTree().setSelection(local());
		contextMenu("Refresh Selected Item");
		view.getTree().setSelection(waitForItem(collections("rename"), "before"));
		// The server is read right after the action with no wait, so the rename must be done by
		// the time the menu action returns.
		answering(List.of("after"), () -> menuBar("Collection", "Rename Collection..."));

		assertEquals(List.of("after"), connection.getDatabase("rename").listCollectionNames().into(new ArrayList<>()));
		waitForItem(collections("rename"), "after");
	}

	@Test
	void aRefusedAddCollectionSaysSoUnderItsTitle() {
		view.getTree().setSelection(waitForItem(children(local()), "shop"));
		List<String> titles = new ArrayList<>();
		// orders already exists in shop, so adding it again is refused. pumpUntil keeps the
		// display running inside the action until the error dialog's title has been recorded.
		answering(List.of("orders"), () -> {
			menuBar("Database", "Add Collection...");
			pumpUntil(() -> !titles.isEmpty());
		}, titles);
		assertEquals(List.of("Add Collection failed"), titles);
	}

	@Test
	void openCollectionTabOpensTheTreesSelection() {
		connection.getDatabase("tabs").getCollection("one").insertOne(new Document("_id", 1));
		connection.getDatabase("tabs").getCollection("two").insertOne(new Document("_id", 1));
		view.getTree().setSelection(local());
		contextMenu("Refresh Selected Item");
		TreeItem two = waitForItem(collections("tabs"), "two");
		// A tab on "one" is opened first, so a collection tab of another collection already
		// exists; the wait passes only once the tab found is the one for "two".
		window.openView(new ConnectionGroup(connection, "tabs", "one", null), "TREE");

		view.getTree().setSelection(two);
		menuBar("Collection", "Open Collection Tab");
		waitFor(() -> window.getTabOf(window.getTabFolder(), CollectionTab.class) instanceof CollectionTab tab
				&& "two".equals(tab.getCollectionName()));
	}

	// ---- the tree ----

	private static TreeItem local() {
		return waitForItem(() -> view.getTree().getItems(), "local");
	}

	private static Supplier<TreeItem[]> children(TreeItem item) {
		// Expanding one level lets the viewer build the item's children; the returned supplier
		// reads them later, so waitForItem sees them once they are filled.
		view.getTreeViewer().expandToLevel(item.getData(), 1);
		return item::getItems;
	}

	/** The items of a database's Collections folder. */
	private static Supplier<TreeItem[]> collections(String database) {
		// Walks local, then the database, then its Collections folder, waiting for each item
		// before expanding the next level.
		return children(waitForItem(children(waitForItem(children(local()), database)), "Collections"));
	}

	// ---- menus and dialogs ----

	private static void contextMenu(String label) {
		select(view.getTree().getMenu(), label);
	}

	private static void menuBar(String menu, String label) {
		MenuItem top = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> plain(i).equals(menu)).findFirst()
				.orElseThrow();
		select(top.getMenu(), label);
	}

	private static void select(Menu menu, String label) {
		// Show is sent first so the menu is filled as it is when the user opens it; items are then
		// matched on their plain text.
		menu.notifyListeners(SWT.Show, new Event());
		MenuItem item = Arrays.stream(menu.getItems()).filter(i -> plain(i).equals(label)).findFirst()
				.orElseThrow(() -> new AssertionError("no " + label + " in "
						+ Arrays.stream(menu.getItems()).map(MenuItem::getText).toList()));
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static String plain(MenuItem item) {
		// Removes mnemonic markers and anything after a tab, so "&Refresh All\tF5" becomes
		// "Refresh All".
		return item.getText().replace("&", "").split("\t")[0];
	}

	private static void answering(List<String> names, Runnable action) {
		answering(names, action, new ArrayList<>());
	}

	/**
	 * Runs the action while the dialogs it opens are answered: the name dialogs (and the Add
	 * Collection dialog) get the names in turn, and an error dialog's title goes to the list before
	 * it is closed.
	 */
	private static void answering(List<String> names, Runnable action, List<String> errors) {
		// Names are handed out one per text dialog, in order; any name still left at the end was
		// never asked for.
		Deque<String> left = new ArrayDeque<>(names);
		boolean[] done = new boolean[1];
		long deadline = System.currentTimeMillis() + 30_000;
		Runnable[] driver = new Runnable[1];
		driver[0] = () -> {
			for (Shell open : display.getShells()) {
				if (open == shell || open.isDisposed() || !open.isVisible()) {
					continue;
				}
				// A details dialog is treated as an error: its title is recorded and the dialog is
				// closed.
				if (open.getData() instanceof t3.utils.gui.connection.DetailsDialog) {
					errors.add(open.getText());
					open.close();
				} else if (find(open, Text.class) != null && !left.isEmpty()) {
					find(open, Text.class).setText(left.poll());
					find(open, Button.class, b -> b.getText().equals("OK")).notifyListeners(SWT.Selection, new Event());
				}
			}
			// Polling stops once the action has returned or 30 s have passed.
			if (!done[0] && System.currentTimeMillis() < deadline) {
				display.timerExec(100, driver[0]);
			}
		};
		display.timerExec(100, driver[0]);
		// The finally block sets done even when the action throws, so the timer chain still stops.
		try {
			action.run();
		} finally {
			done[0] = true;
		}
		assertTrue(left.isEmpty(), () -> "not asked for " + left);
	}
}
