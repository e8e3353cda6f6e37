/*
 * Checks copy and paste in the main window's connection tree between two in-memory MongoDB
 * servers, registered as the connections "from" and "to". The start method opens the window and
 * both connections, then seeds every database the tests use. Each test expands tree items by their
 * text, hands their nodes to the window's layout helper and polls the target until the pasted data
 * arrives. Collection nodes go through moveBetween onto a database node, and database nodes go
 * through linkItems onto a connection node. Servers, connections and seeded data are static and
 * shared, and each test pastes into databases that no other test writes.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.model.Indexes;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connman.model.ServerEntry;
import t3.utils.connman.version.ServerVersion;

/**
 * Items copied in the connection tree and pasted onto another server: a collection pasted onto a
 * database arrives there with its documents and indexes under the same name, and a database
 * pasted onto a connection arrives there with its collections.
 */
class PasteCollectionTest {

	/**
	 * JUnit creates one temporary directory for the whole class, because the field is static and
	 * the static setup uses it.
	 */
	@TempDir
	static Path home;
	private static MongoServer sourceServer;
	private static MongoServer targetServer;
	private static MongoServerConnection source;
	private static MongoServerConnection target;

	@BeforeAll
	static void start() throws Exception {
		// This is set before the window opens or any connection is registered, so code that reads
		// user.home during the run sees the temporary directory.
		System.setProperty("user.home", home.toString());
		// Each server keeps its data in memory. Calling bind() without arguments listens on a free
		// local port, which the settings below pick up.
		sourceServer = new MongoServer(new MemoryBackend());
		targetServer = new MongoServer(new MemoryBackend());
		ConnectionSettings from = settings("from", sourceServer.bind().getPort());
		ConnectionSettings to = settings("to", targetServer.bind().getPort());

		// The window comes first because both connections are opened through its application
		// object.
		openWindow();
		source = window.getMongoApp().openConnection(from.getId(), true);
		target = window.getMongoApp().openConnection(to.getId(), true);
		var orders = source.getDatabase("shop").getCollection("orders");
		orders.insertMany(List.of(new Document("_id", 1).append("customer", "ann"),
				new Document("_id", 2).append("customer", "bob"), new Document("_id", 3).append("customer", "cid")));
		// The ascending index on customer gets the default name customer_1. With the implicit _id
		// index the collection holds two indexes, and the first test waits for both on the copy.
		orders.createIndex(Indexes.ascending("customer"));
		source.getDatabase("sales").getCollection("invoices").insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
		// MongoDB only lists a database once it holds data, so this insert makes "archive" appear
		// under "to" for the tree to expand; "backup" is seeded the same way.
		target.getDatabase("archive").getCollection("old").insertOne(new Document("_id", 1));
		source.getDatabase("north").getCollection("stock").insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
		source.getDatabase("south").getCollection("staff").insertMany(List.of(new Document("_id", "ann"), new Document("_id", "bob"),
				new Document("_id", "cid")));
		target.getDatabase("backup").getCollection("old").insertOne(new Document("_id", 1));
		// The databases east and west exist on both servers, so pasting them onto "to" raises a
		// name conflict for each. The "kept" collections let the conflict test check that the
		// existing west database is left as it was.
		source.getDatabase("east").getCollection("items").insertOne(new Document("_id", 1));
		source.getDatabase("west").getCollection("items").insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
		target.getDatabase("east").getCollection("kept").insertOne(new Document("_id", "e"));
		target.getDatabase("west").getCollection("kept").insertOne(new Document("_id", "w"));
		// The collection depot.orders already exists with _id 1 and 9. After a replace only the
		// three documents of shop.orders remain, while any result that keeps _id 9 would hold at
		// least four.
		source.getDatabase("depot").getCollection("orders").insertMany(List.of(new Document("_id", 1).append("customer", "old"),
				new Document("_id", 9)));
	}

	/**
	 * Registers the settings with the connection manager singleton so openConnection can find them
	 * by id. The name is the text the tests look up for the connection's tree item.
	 */
	private static ConnectionSettings settings(String name, int port) {
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName(name);
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// Bounds how long a driver call waits for the server to become selectable, here three
		// seconds.
		settings.setServerSelectionTimeoutMs(3000);
		MongoConnectionManager.getInstance().add(settings);
		return settings;
	}

	@AfterAll
	static void stop() {
		stopWindow();
		sourceServer.shutdownNow();
		targetServer.shutdownNow();
	}

	@Test
	void pastesTheCopiedCollectionOntoADatabaseOfAnotherServer() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem orders = expand(view, "from", "shop", "orders");
		TreeItem archive = expand(view, "to", "archive", null);

		// The single collection node is pasted onto the archive database node of the other server,
		// with null as the second argument.
		window.getLayoutHelper().moveBetween(List.of(orders.getData()), null, (DatabaseNode) archive.getData());

		var copy = target.getDatabase("archive").getCollection("orders");
		// The test polls until both conditions hold: three documents, and two indexes (_id_ plus
		// customer_1).
		pumpUntil(() -> copy.countDocuments() == 3 && copy.listIndexes().into(new ArrayList<>()).size() == 2);
		// Sorting by _id gives 1, 2, 3 and so ann, bob, cid, the customers seeded on the source.
		assertEquals(List.of("ann", "bob", "cid"),
				copy.find().sort(new Document("_id", 1)).map(d -> d.getString("customer")).into(new ArrayList<>()));
		assertTrue(copy.listIndexes().map(i -> i.getString("name")).into(new ArrayList<>()).contains("customer_1"));
	}

	@Test
	void pastesTheCopiedDatabaseOntoAnotherServer() {
		OpenConnectionsTreeView view = window.getTreeView();
		// Copying a database loads its collections first; expanding it in the tree does the same.
		TreeItem invoices = expand(view, "from", "sales", "invoices");
		// Connection items are the tree's top-level items.
		TreeItem to = waitForItem(() -> view.getTree().getItems(), "to");

		// The target is the "to" connection node, and the database node is taken from the invoices
		// collection node expanded above.
		window.getLayoutHelper().linkItems((ConnectionTreeNode) to.getData(),
				List.of(((CollectionNode) invoices.getData()).getDatabase()));

		var copy = target.getDatabase("sales").getCollection("invoices");
		pumpUntil(() -> copy.countDocuments() == 2);
		assertEquals(2, copy.countDocuments());
	}

	@Test
	void pastesCollectionsOfTwoDatabasesEachWithItsOwnDocuments() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem stock = expand(view, "from", "north", "stock");
		TreeItem staff = expand(view, "from", "south", "staff");
		TreeItem backup = expand(view, "to", "backup", null);

		// Both collection nodes are pasted in one call. Each must arrive with its own documents:
		// stock with _id 1 and 2, staff with ann, bob and cid.
		window.getLayoutHelper().moveBetween(List.of(stock.getData(), staff.getData()), null, (DatabaseNode) backup.getData());

		var copied = target.getDatabase("backup");
		pumpUntil(() -> copied.getCollection("stock").countDocuments() == 2 && copied.getCollection("staff").countDocuments() == 3);
		assertEquals(List.of(1, 2), copied.getCollection("stock").find().sort(new Document("_id", 1))
				.map(d -> d.get("_id")).into(new ArrayList<>()));
		assertEquals(List.of("ann", "bob", "cid"), copied.getCollection("staff").find().sort(new Document("_id", 1))
				.map(d -> d.get("_id")).into(new ArrayList<>()));
	}

	@Test
	void createNewAppliedToTheRestCopiesEachConflictingDatabaseUnderAFreshName() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem east = expand(view, "from", "east", "items");
		TreeItem west = expand(view, "from", "west", "items");
		TreeItem to = waitForItem(() -> view.getTree().getItems(), "to");

		// the first conflict: a new database under the offered name, for the remaining ones too
		onDialog(s -> s.getText().equals("Name conflict: east"), dialog -> {
			// Selecting this option lets the choice made for east cover the west conflict as well.
			Button applyToRest = button(dialog, "Apply to the remaining databases");
			applyToRest.setSelection(true);
			// In SWT, setSelection sends no Selection event, so the OK button's listeners are
			// notified directly.
			button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
		});
		// Should a separate dialog for west still appear, it is answered with Cancel rather than
		// left waiting for input.
		onDialog(s -> s.getText().equals("Name conflict: west"), dialog -> button(dialog, "Cancel").notifyListeners(SWT.Selection, new Event()));
		window.getLayoutHelper().linkItems((ConnectionTreeNode) to.getData(), List.of(
				((CollectionNode) east.getData()).getDatabase(), ((CollectionNode) west.getData()).getDatabase()));

		// The fresh names are the source names with the prefix Copy_of_. The east copy holds one
		// document and the west copy two.
		pumpUntil(() -> target.getDatabase("Copy_of_east").getCollection("items").countDocuments() == 1
				&& target.getDatabase("Copy_of_west").getCollection("items").countDocuments() == 2);
		assertEquals(2, target.getDatabase("Copy_of_west").getCollection("items").countDocuments());
		assertEquals(1, target.getDatabase("Copy_of_east").getCollection("items").countDocuments());
		// The target's existing west database still holds only its kept collection, so nothing was
		// pasted into it.
		assertEquals(List.of("kept"), target.getDatabase("west").listCollectionNames().into(new ArrayList<>()));
	}

	@Test
	void replacesACollectionWithOneOfAnotherDatabaseOnTheSame42Server() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem orders = expand(view, "from", "shop", "orders");
		TreeItem depot = expand(view, "from", "depot", null);
		// The source's server version is set to 4.2 for this test only. The finally block restores
		// the version it reported, so later tests see the real one.
		ServerVersion known = source.getServerVersion();
		source.setServerVersion(ServerVersion.of(4, 2));
		try {
			// The dialog appears because depot already holds an orders collection. The replace
			// radio is selected and its Selection event is sent by hand, since setSelection fires
			// none.
			onDialog(s -> s.getText().equals("Paste Collection"), dialog -> {
				Button replace = button(dialog, "Replace the existing one");
				replace.setSelection(true);
				replace.notifyListeners(SWT.Selection, new Event());
				button(dialog, "OK").notifyListeners(SWT.Selection, new Event());
			});
			window.getLayoutHelper().moveBetween(List.of(orders.getData()), null, (DatabaseNode) depot.getData());

			var copy = source.getDatabase("depot").getCollection("orders");
			// Three documents means the old depot.orders was replaced rather than merged with.
			pumpUntil(() -> copy.countDocuments() == 3);
			assertEquals(List.of("ann", "bob", "cid"),
					copy.find().sort(new Document("_id", 1)).map(d -> d.getString("customer")).into(new ArrayList<>()));
		} finally {
			source.setServerVersion(known);
		}
	}

	/** The database item (no collection given) or the collection item under its Collections folder. */
	private static TreeItem expand(OpenConnectionsTreeView view, String connection, String database, String collection) {
		// waitForItem polls until a child with the given text exists, because children show up
		// only after a level is loaded.
		TreeItem server = waitForItem(() -> view.getTree().getItems(), connection);
		// Expanding one level makes the viewer create the connection's database items.
		view.getTreeViewer().expandToLevel(server.getData(), 1);
		TreeItem db = waitForItem(server::getItems, database);
		// When no collection is given, the database item itself is returned.
		if (collection == null) {
			return db;
		}
		view.getTreeViewer().expandToLevel(db.getData(), 1);
		// Collections sit under a folder item named "Collections" inside the database item.
		TreeItem collections = waitForItem(db::getItems, "Collections");
		view.getTreeViewer().expandToLevel(collections.getData(), 1);
		return waitForItem(collections::getItems, collection);
	}
}
