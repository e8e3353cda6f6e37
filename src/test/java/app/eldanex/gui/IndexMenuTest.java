/*
 * Drives the main window's Index menu against an in-process server whose backend is replaced by
 * one that answers collMod. Setup gives shop.orders and shop.stock a document and single-field
 * indexes. Each test walks the connection tree down to one index and fires the menu item with the
 * SWT events a click would send. It then waits, because the action finishes in the background.
 * Drop is checked by reading the index names of orders back, and Hide by the collMod the backend
 * recorded.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.model.Indexes;

import app.utils.connman.MongoServerConnection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.netty.channel.Channel;
import t3.utils.connlist.IndexGroupNode;
import t3.utils.connman.model.ServerEntry;

/**
 * The Index menu on an index selected in the connection tree (shop > Collections > orders >
 * Indexes > sku_1): Drop Index drops it from its collection, and Hide Index sends collMod for its
 * collection to its database.
 */
class IndexMenuTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;
	/** The collMod commands the server got: database, collection and index. */
	private static final List<String> collMods = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		startServer(home);
		// The in-process server has no collMod: this one keeps what it is asked and answers as a
		// server of 4.4 and later does.
		mongo.shutdownNow();
		// The fixture's server is replaced before the window opens, so the connection made below
		// reaches this backend.
		mongo = new MongoServer(new MemoryBackend() {
			@Override
			public de.bwaldvogel.mongo.bson.Document handleCommand(Channel channel, String database, String command,
					de.bwaldvogel.mongo.bson.Document query) {
				// Every other command goes to the in-memory backend unchanged.
				if (!command.equals("collMod")) {
					return super.handleCommand(channel, database, command, query);
				}
				// Records e.g. "shop: stock {...}", the database, the collection named by collMod
				// and the index document, which the Hide test compares whole.
				collMods.add(database + ": " + query.get("collMod") + " " + query.get("index"));
				return new de.bwaldvogel.mongo.bson.Document("ok", 1.0);
			}
		});
		// The fixture's local settings must point at the new port before connect(), or the window
		// would reach the stopped server.
		local.setStandaloneAddress(new ServerEntry("localhost", mongo.bind().getPort()));
		openWindow();
		connection = connect(true);
		// qty_1 exists on both orders and stock. The Hide test therefore proves the collMod names
		// the selected index's own collection, stock, and not the other one.
		var orders = connection.getDatabase("shop").getCollection("orders");
		orders.insertOne(new Document("_id", 1).append("sku", "pen").append("qty", 5));
		orders.createIndex(Indexes.ascending("sku"));
		orders.createIndex(Indexes.ascending("qty"));
		var stock = connection.getDatabase("shop").getCollection("stock");
		stock.insertOne(new Document("_id", 1).append("qty", 5));
		stock.createIndex(Indexes.ascending("qty"));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void dropIndexDropsTheSelectedIndexFromItsCollection() {
		selectIndex("orders", "sku_1");
		choose("&Index", "Drop Index");
		// The drop runs in the background, so the test polls until sku_1 is gone and then checks
		// that exactly _id_ and qty_1 remain.
		waitFor(() -> !indexNames().contains("sku_1"));
		assertEquals(List.of("_id_", "qty_1"), indexNames());
	}

	@Test
	void hideIndexSendsCollModForItsCollectionToItsDatabase() {
		selectIndex("stock", "qty_1");
		choose("&Index", "Hide Index");
		waitFor(() -> !collMods.isEmpty());
		assertEquals(List.of("shop: stock {\"name\" : \"qty_1\", \"hidden\" : true}"), collMods);
	}

	private static List<String> indexNames() {
		return connection.getDatabase("shop").getCollection("orders").listIndexes()
				.map(index -> index.getString("name")).into(new ArrayList<>());
	}

	private static void selectIndex(String collection, String name) {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(local);
		view.addSelected();
		// Each level is expanded and then waited for, because children appear only once the tree
		// has loaded them: shop, then Collections, then the collection.
		TreeItem collectionItem = waitForItem(
				expand(view, waitForItem(expand(view, waitForItem(expand(view, local), "shop")), "Collections")), collection);
		TreeItem indexes = waitForItem(expand(view, collectionItem), "Indexes");
		// The folder gets its items in the background, and can be expanded once it has them.
		waitFor(() -> ((IndexGroupNode) indexes.getData()).getIndexCount() > 0);
		view.getTree().setSelection(waitForItem(expand(view, indexes), name));
	}

	private static void choose(String menuText, String itemText) {
		Menu menu = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> i.getText().equals(menuText))
				.findFirst().orElseThrow().getMenu();
		// Show lets the menu's listeners set up its items, enabled state included, as opening it
		// would. Hide is sent after the selection to close it the same way.
		menu.notifyListeners(SWT.Show, new Event());
		// When the item is missing, the failure lists the texts the menu does hold.
		MenuItem item = Arrays.stream(menu.getItems()).filter(i -> i.getText().equals(itemText)).findFirst()
				.orElseThrow(() -> new AssertionError(Arrays.stream(menu.getItems()).map(MenuItem::getText).toList()));
		assertTrue(item.getEnabled(), itemText);
		item.notifyListeners(SWT.Selection, new Event());
		menu.notifyListeners(SWT.Hide, new Event());
	}

	/** Expands the item by its path, as its arrow does. */
	private static Supplier<TreeItem[]> expand(OpenConnectionsTreeView view, TreeItem item) {
		// Builds the path from the root down by putting each ancestor's data in front, e.g.
		// local's, shop's, Collections', orders'.
		List<Object> path = new ArrayList<>();
		for (TreeItem i = item; i != null; i = i.getParentItem()) {
			path.add(0, i.getData());
		}
		// Level 1 expands only this item's own children.
		view.getTreeViewer().expandToLevel(new TreePath(path.toArray()), 1);
		// Returns a supplier rather than the items, so waitForItem can re-read children as they
		// arrive.
		return item::getItems;
	}
}
