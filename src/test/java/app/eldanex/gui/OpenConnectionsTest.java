package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.connlist.ColorableItem;

/**
 * Open connections in the main window: Disconnect closes the connection and takes it out of the
 * tree, the toolbar's recent connections connect it again; an alias given to a database and a
 * collection is shown again when the connection is opened anew (its tree items are new, as after
 * a restart: the alias comes back from the window's alias store).
 */
class OpenConnectionsTest {

	/**
	 * Static, so one folder serves the whole class; it is handed to startServer once, before the
	 * window opens.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		startServer(home);
		openWindow();
	}

	@AfterEach
	void disconnect() {
		// lets the tree take in what is pending before the connection closes
		flush();
		// Each test opens local itself. Closing it here leaves the next test an empty tree, which
		// both tests' own waits for a count of 0 rely on.
		window.getMongoApp().disconnect(local.getId());
		// the tree follows the program's connections, also after an earlier Disconnect from the tree
		waitFor(() -> window.getTreeView().getTree().getItemCount() == 0);
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void disconnectThenConnectFromRecentConnections() {
		// The connection object is kept so that, after the tree's Disconnect, its own state can be
		// checked as well as the manager's.
		MongoServerConnection connection = window.getMongoApp().openConnection(local.getId(), true);
		TreeItem item = waitForItem(() -> window.getTreeView().getTree().getItems(), "local");
		List<ConnectionSettings> recent = window.getMongoApp().getRecentConnections();
		// The list is read once here; recent.get(0) is what the Connect drop-down selects further
		// down.
		assertEquals(local.getId(), recent.get(0).getId(), "the connection heads the recent connections");

		// The tree's Disconnect (context menu) on the selected connection.
		window.getTreeView().getTree().setSelection(item);
		window.getTreeView().refreshConnections();
		pumpUntil(() -> window.getTreeView().getTree().getItemCount() == 0);
		assertEquals(0, window.getTreeView().getTree().getItemCount(), "the connection left the tree");
		assertNull(MongoConnectionManager.getInstance().getConnection(local.getId()), "the connection was closed");
		assertFalse(connection.isConnected());

		// Connect drop-down > the recent connection.
		new RecentConnectionListener(recent.get(0)).widgetSelected(null);
		// Checked without waiting: the listener has connected by the time it returns, and only the
		// tree item appears later.
		assertNotNull(MongoConnectionManager.getInstance().getConnection(local.getId()), "connected again");
		waitForItem(() -> window.getTreeView().getTree().getItems(), "local");
	}

	@Test
	void aliasesAreShownAgainWhenTheConnectionIsOpenedAnew() {
		// The insert creates shop.orders on the server, so the tree has a database and a
		// collection to list.
		window.getMongoApp().openConnection(local.getId(), true).getDatabase("shop").getCollection("orders")
				.insertOne(new Document("_id", 1));
		TreeItem orders = showCollection();
		// What the Alias dialog does once the user pressed OK (the feature needs a licensed edition).
		ColorableItem collection = (ColorableItem) orders.getData();
		// The collection item's parent is the Collections folder, and the folder's parent is the
		// shop item.
		ColorableItem database = (ColorableItem) orders.getParentItem().getParentItem().getData();
		database.setAlias("Shop floor");
		// Saving to the window's alias store is what lets the alias outlive this item; without it
		// the reopened tree would show the plain names.
		window.getFonts().save(database);
		collection.setAlias("Open orders");
		window.getFonts().save(collection);

		window.getMongoApp().disconnect(local.getId());
		pumpUntil(() -> window.getTreeView().getTree().getItemCount() == 0);
		window.getMongoApp().openConnection(local.getId(), true);
		orders = showCollection();
		// These are new items after the reconnect, so the alias can only have come from the store.
		assertEquals("Open orders", ((ColorableItem) orders.getData()).getAlias());
		// The text starts with the alias, as in "Open orders (orders)", which is why waitForItem
		// matches on contains.
		assertTrue(orders.getText().startsWith("Open orders"), orders.getText());
		assertTrue(orders.getParentItem().getParentItem().getText().startsWith("Shop floor"),
				orders.getParentItem().getParentItem().getText());
	}

	/** Expands local > shop > Collections and hands out the item of "orders". */
	private TreeItem showCollection() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem connection = waitForItem(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(connection);
		view.addSelected();
		// Only one level is expanded at a time; the children show up later, so each level is
		// waited for before the next is expanded.
		view.getTreeViewer().expandToLevel(connection.getData(), 1);
		TreeItem shop = waitForItem(connection::getItems, "shop");
		view.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem folder = waitForItem(shop::getItems, "Collections");
		view.getTreeViewer().expandToLevel(folder.getData(), 1);
		return waitForItem(folder::getItems, "orders");
	}

	/** The item whose text holds the name (an item with an alias shows "alias (name)"). */
	private static TreeItem waitForItem(Supplier<TreeItem[]> items, String name) {
		// This is a one-element array because the lambda cannot assign a local variable.
		TreeItem[] found = new TreeItem[1];
		pumpUntil(() -> {
			// The first item whose text contains the name wins, so a name that is part of another
			// item's text can match that item instead.
			found[0] = Arrays.stream(items.get()).filter(i -> i.getText().contains(name)).findFirst().orElse(null);
			return found[0] != null;
		});
		// The wait can end without a match; this assertion then lists the texts that were there.
		assertNotNull(found[0], () -> "no item " + name + " among " + Arrays.stream(items.get()).map(TreeItem::getText).toList());
		return found[0];
	}
}
