package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.Connection2;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.connlist.ColorableItem;
import t3.utils.connman.model.ServerEntry;

/**
 * Open connections in the main window: Disconnect closes the connection and takes it out of the
 * tree, the toolbar's recent connections connect it again; an alias given to a database and a
 * collection is shown again when the connection is opened anew (its tree items are new, as after
 * a restart: the alias comes back from the window's alias store).
 */
class OpenConnectionsTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static Display display;
	private static ConnectionSettings local;
	private static Shell shell;
	private static AppWindow window;

	@BeforeAll
	static void start() {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		int port = mongo.bind().getPort();
		local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", port));
		local.setServerSelectionTimeoutMs(3000);
		ConnectionManager2.getInstance().add(local);
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		window = AppWindow.create(shell);
		window.setMongoApp(new MongoApp(window));
		window.setTreeInput(window.getMongoApp().getConnections());
		shell.open();
	}

	@AfterEach
	void disconnect() {
		while (display.readAndDispatch()) {
			// lets the tree take in what is pending before the connection closes
		}
		window.getMongoApp().disconnect(local.getId());
		waitFor(() -> window.getTreeView().getTree().getItemCount() == 0);
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		mongo.shutdownNow();
	}

	@Test
	void disconnectThenConnectFromRecentConnections() {
		Connection2 connection = window.getMongoApp().openConnection(local.getId(), true);
		TreeItem item = waitForItem(() -> window.getTreeView().getTree().getItems(), "local");
		List<ConnectionSettings> recent = window.getMongoApp().getRecentConnections();
		assertEquals(local.getId(), recent.get(0).getId(), "the connection heads the recent connections");

		// The tree's Disconnect (context menu) on the selected connection.
		window.getTreeView().getTree().setSelection(item);
		window.getTreeView().refreshConnections();
		waitFor(() -> window.getTreeView().getTree().getItemCount() == 0);
		assertEquals(0, window.getTreeView().getTree().getItemCount(), "the connection left the tree");
		assertNull(ConnectionManager2.getInstance().getConnection(local.getId()), "the connection was closed");
		assertFalse(connection.isConnected());

		// Connect drop-down > the recent connection.
		new RecentConnectionListener(recent.get(0)).widgetSelected(null);
		assertNotNull(ConnectionManager2.getInstance().getConnection(local.getId()), "connected again");
		waitForItem(() -> window.getTreeView().getTree().getItems(), "local");
	}

	@Test
	void aliasesAreShownAgainWhenTheConnectionIsOpenedAnew() {
		window.getMongoApp().openConnection(local.getId(), true).getDatabase("shop").getCollection("orders")
				.insertOne(new Document("_id", 1));
		TreeItem orders = showCollection();
		// What the Alias dialog does once the user pressed OK (the feature needs a licensed edition).
		ColorableItem collection = (ColorableItem) orders.getData();
		ColorableItem database = (ColorableItem) orders.getParentItem().getParentItem().getData();
		database.setAlias("Shop floor");
		window.getFonts().save(database);
		collection.setAlias("Open orders");
		window.getFonts().save(collection);

		window.getMongoApp().disconnect(local.getId());
		waitFor(() -> window.getTreeView().getTree().getItemCount() == 0);
		window.getMongoApp().openConnection(local.getId(), true);
		orders = showCollection();
		assertEquals("Open orders", ((ColorableItem) orders.getData()).getAlias());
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
		view.getTreeViewer().expandToLevel(connection.getData(), 1);
		TreeItem shop = waitForItem(connection::getItems, "shop");
		view.getTreeViewer().expandToLevel(shop.getData(), 1);
		TreeItem folder = waitForItem(shop::getItems, "Collections");
		view.getTreeViewer().expandToLevel(folder.getData(), 1);
		return waitForItem(folder::getItems, "orders");
	}

	/** The item whose text holds the name (an item with an alias shows "alias (name)"). */
	private static TreeItem waitForItem(Supplier<TreeItem[]> items, String name) {
		TreeItem[] found = new TreeItem[1];
		waitFor(() -> {
			found[0] = Arrays.stream(items.get()).filter(i -> i.getText().contains(name)).findFirst().orElse(null);
			return found[0] != null;
		});
		assertNotNull(found[0], () -> "no item " + name + " among " + Arrays.stream(items.get()).map(TreeItem::getText).toList());
		return found[0];
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {});
				display.sleep();
			}
		}
	}
}
