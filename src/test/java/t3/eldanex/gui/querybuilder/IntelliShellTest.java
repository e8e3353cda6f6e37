/*
 * Tests the IntelliShell tab against an in-memory MongoServer reached through the program's own
 * client builder. Setup binds the server, builds a connection with a short server-selection
 * timeout, seeds shop.orders with two documents and opens the window. The first test fills the
 * visual query builder and compares the script text and find string it produces, then runs a
 * script in mongosh and reads the output; it is skipped when the bundled mongosh is missing. The
 * second test opens the builder through its toolbar item and checks the collection combo and the
 * field list. Each test disposes its own tab.
 */
package t3.eldanex.gui.querybuilder;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The IntelliShell tab in the main window: mongosh runs its script against an in-process server
 * and the tab shows the result; its visual query builder writes the find query into the script.
 */
class IntelliShellTest {

	@TempDir
	static Path home;
	private static MongoServer server;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// user.home is pointed at the JUnit temp folder before the connection or the window is
		// created.
		System.setProperty("user.home", home.toString());
		server = new MongoServer(new MemoryBackend());
		// The port is read back from the bound address and placed into the settings, so the client
		// reaches this server.
		int port = server.bind().getPort();
		ConnectionSettings settings = new ConnectionSettings();
		settings.setName("shell");
		settings.setStandaloneAddress(new ServerEntry("localhost", port));
		// A 3000 ms selection timeout makes a connection that cannot reach the server fail quickly
		// instead of hanging the test.
		settings.setServerSelectionTimeoutMs(3000);
		connection = MongoClientBuilder.getInstance().build(settings);
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
		openWindowWelcomeSeen();
	}

	@AfterAll
	static void stop() {
		stopWindow();
		connection.close();
		server.shutdownNow();
	}

	@Test
	void queryBuilderWritesTheQueryAndTheShellRunsIt() {
		// assumeTrue marks the test as skipped, not failed, when the mongosh binary is not
		// executable.
		assumeTrue(Files.isExecutable(AppPaths.getBundledMongoshPath()),
				"mongosh is not installed in " + AppPaths.getBundledMongoshPath() + " (see the README)");
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		ActivatableWidget shellTab = ActivatableWidget.create(folder, tab, connection, "shop", "orders");
		ScriptEditor editor = shellTab.getScriptEditors().get(0);

		// The builder's condition becomes the find query of the script.
		shellTab.showQueryBuilder(true);
		// Clearing the script first means the only text left afterwards is what the builder wrote.
		editor.setScript("");
		shellTab.getQueryBuilder().queryModel.getFilterEditor().addRow("qty", "$gt", "2");
		// The script uses shell syntax, with unquoted keys and empty projection and sort parts.
		// The find string on the next line is JSON with quoted keys and no empty parts.
		assertEquals("db.getCollection(\"orders\").find({ qty: { $gt: 2 } }, {}).sort({})", editor.getScript().strip());
		assertEquals("db.getCollection(\"orders\").find({\"qty\": {\"$gt\": 2}})", shellTab.getQueryBuilder().toFindString(200));

		// Waits up to 60 s for the shell process, so the script is not sent before mongosh can
		// take it.
		assertTrue(pumpUntil(shellTab::isShellRunning, 60_000));
		editor.setScript("db.getCollection(\"orders\").find({ qty: { $gt: 2 } }).toArray()");
		shellTab.onAction();
		// Of the seeded orders only pen has qty above 2 (5 against 1), so pen must appear and ink
		// must not.
		assertTrue(pumpUntil(() -> shellTab.getOutput().contains("pen"), 60_000));
		assertTrue(!shellTab.getOutput().contains("ink"), shellTab.getOutput());
		tab.dispose();
	}

	@Test
	void queryBuilderListsTheCollectionsAndTheFieldsOfTheTabsCollection() {
		// A second collection is added so the combo has more than the tab's own collection to
		// list.
		connection.getDatabase("shop").getCollection("customers").insertOne(new Document("name", "Ann"));
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		ActivatableWidget shellTab = ActivatableWidget.create(folder, tab, connection, "shop", "orders");
		ToolItem builder = Arrays.stream(findAll(shellTab, ToolBar.class).get(0).getItems())
				.filter(item -> "Visual Query Builder".equals(item.getText())).findFirst().orElseThrow();

		// notifyListeners does not change the check state of the item, so the selection is set
		// first, as a real click would set it.
		builder.setSelection(true);
		builder.notifyListeners(SWT.Selection, new Event());
		Combo collections = shellTab.getQueryBuilder().collectionCombo;
		// The combo lists the collections in name order, and its text is the tab's collection.
		assertEquals(List.of("customers", "orders"), List.of(collections.getItems()));
		assertEquals("orders", collections.getText());
		org.eclipse.swt.widgets.List fields = findAll(shellTab.getQueryBuilder(), org.eclipse.swt.widgets.List.class).get(0);
		// The expected fields are those of the seeded orders documents; waitFor pumps events until
		// the list holds exactly these.
		waitFor(() -> List.of(fields.getItems()).equals(List.of("_id", "item", "qty")));
		tab.dispose();
	}
}
