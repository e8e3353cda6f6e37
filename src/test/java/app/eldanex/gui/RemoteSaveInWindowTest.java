/*
 * Exercises the main window's remote-save paths against local servers. An in-memory MongoDB server
 * holds the data, an Access Manager server lists one managed connection to it, and a remote
 * services server records the bodies posted to /tasks. Setup signs in through a login thread whose
 * launched address is fetched by an HTTP client, loads the managed connection, seeds shop.orders,
 * enables remote tools with a single endpoint and opens the window. Each test builds a tab or
 * panel and arms answerDialogs before starting the save through a menu or a NameSelector. It then
 * waits for the dialogs and inspects the last body posted.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.session.AccessManager;
import app.session.SessionManager;
import app.session.accessmanager.AccessSettings;
import app.session.accessmanager.EndpointConfig;
import app.session.accessmanager.LoginRequestConfig;
import app.session.accessmanager.LoginThread;
import app.session.accessmanager.OidcRedirectSettings;
import app.utils.FeatureFlag;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.MongoClientBuilder;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.accessmanager.AccessManagerStandIn;
import stubs.remote.RemoteServicesStandIn;
import t3.common.oidc.OidcTokenClient;
import t3.common.oidc.OidcTokens;
import t3.eldanex.gui.query.AggregationEditor;
import t3.model.ExportItem;
import t3.model.ImportItem;
import t3.model.JsonImportItem;
import t3.tasks.ui.NameSelector;
import t3.tasks.ui.TaskToolBar;
import t3.utils.export.ExportFormat;
import t3.utils.export.ExportIdPolicy;
import t3.utils.export.FileImportSource;
import t3.utils.export.model.ExportTarget;
import t3.utils.export.model.JsonExportSource;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.wizard.ArchiveSaveControl;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.gui.LaunchRecorder;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * "Save on Remote Server" in the main window, with the tools integration flag on, signed in to the
 * Access Manager stand-in and a remote server address pointing at the remote services stand-in:
 * the Aggregation Editor's stage menu posts the pipeline as an aggregation task, the collection
 * tab's Save Query arrow posts the query as a view task, and an import task's and an export task's
 * remote save (its toolbar's save menu, with the Tasks licence feature) posts the import or the copy
 * to another collection, each on the managed connection after the confirmation.
 */
class RemoteSaveInWindowTest {

	/**
	 * JUnit creates one temporary home for the class, set as user.home before anything else runs.
	 */
	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static AccessManagerStandIn accessManager;
	private static RemoteServicesStandIn remote;
	private static String endpoint;
	private static UUID managedId;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		// Set before FeatureFlag.init() is called, turning on the tools integration flag for this
		// run.
		System.setProperty("3t.featureFlags", "toolsIntegration=true");
		FeatureFlag.init();
		// Installed before sign-in, so the address the login thread launches can be read back
		// below.
		LaunchRecorder.install();
		mongo = new MongoServer(new MemoryBackend());
		int port = mongo.bind().getPort();
		accessManager = AccessManagerStandIn.start(0);
		String project = accessManager.addProject("Team");
		// The managed connection's URI points at the in-memory server's port, with a five-second
		// server selection timeout.
		accessManager.addConnection(project, "Orders database",
				"mongodb://localhost:" + port + "/?serverSelectionTimeoutMS=5000", "RESTRICTED");
		remote = RemoteServicesStandIn.start(0);

		// Signed in to the Access Manager: its managed connection is the one the tasks run on.
		AccessManager.getInstance().configureAccess(true, accessManager.address());
		EndpointConfig.getInstance().setEndpoint(accessManager.address());
		assertTrue(EndpointConfig.getInstance().validateEndpoint());
		LoginRequestConfig login = new LoginRequestConfig();
		login.setIssuerUrl(EndpointConfig.getInstance().loginRealmPath());
		OidcRedirectSettings redirect = OidcRedirectSettings.getInstance();
		redirect.setPort(0);
		CompletableFuture<OidcTokens> signIn = new CompletableFuture<>();
		// The number of launches before sign-in. The login thread's launch is then the last entry
		// of the list returned for before + 1.
		int before = LaunchRecorder.launched(0).size();
		new LoginThread(signIn, login, redirect, new OidcTokenClient()).start();
		List<String> launched = LaunchRecorder.launched(before + 1);
		// This client follows redirects and plays the browser's part in the sign-in by fetching
		// the launched address.
		HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		browser.send(HttpRequest.newBuilder(URI.create(launched.get(launched.size() - 1))).build(),
				HttpResponse.BodyHandlers.ofString());
		// Waits up to 30 seconds for the sign-in tokens and stores them in the session before the
		// connections are loaded.
		SessionManager.getInstance().setToken(signIn.get(30, TimeUnit.SECONDS));
		AccessManager.getInstance().loadConnections();
		// The managed connection is the first child of the first root node in the cached tree. It
		// is the only connection the Access Manager server was given.
		ConnectionSettings managed = AccessManager.getInstance().getCachedConnectionTree().getRootNodes().get(0)
				.getChildren().get(0);
		// Every posted task must carry this id as its connectionId.
		managedId = managed.accessManagerId();
		// The import tab's connection list holds the managed connection.
		app.utils.connman.MongoConnectionManager.getInstance().add(managed);
		connection = MongoClientBuilder.getInstance().build(managed);
		// The seeded documents have qty 5 and qty 1, so the filter qty > 2 used by the tests
		// matches only _id 1.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));

		AccessSettings.getInstance().setRemoteToolsEnabled(true);
		endpoint = remote.address() + "/tasks";
		// With a single endpoint, the remote save menus list only this address, which chooseServer
		// checks.
		AccessSettings.getInstance().setRemoteToolsEndpoints(Set.of(endpoint));

		openWindowWelcomeSeen();
	}

	@AfterAll
	static void stop() {
		// The window is stopped first, then the connection and the servers.
		stopWindow();
		connection.close();
		remote.close();
		accessManager.close();
		mongo.shutdownNow();
	}

	@Test
	void theStageMenuSavesTheAggregationOnTheRemoteServer() {
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		AggregationEditor editor = AggregationEditor.create(folder, 0, false, connection, "shop", "orders", false, tab,
				null);
		// The $out stage names the collection the task writes to, which the posted config reports
		// as outCollection.
		editor.setPipelineText("[ { $match: { qty: { $gt: 2 } } }, { $out: 'big_orders' } ]");
		// The stage menu is the menu of the first table in the editor that has one.
		Menu stageMenu = findTableMenu(editor);
		// Show lets the menu fill its items before item looks them up.
		stageMenu.notifyListeners(SWT.Show, new Event());

		// Armed before the save starts, because the save's handler may sit in a modal dialog's
		// loop. Two dialogs are expected: the confirmation and the outcome.
		List<String> dialogs = answerDialogs(2, null);
		chooseServer(item(stageMenu, "Save on Remote Server"));

		waitFor(() -> dialogs.size() == 2);
		assertTrue(dialogs.get(0).contains("runs the aggregation on shop.orders"), dialogs.get(0));
		// The outcome reports one task sent to the configured endpoint.
		assertTrue(dialogs.get(1).strip().startsWith("1 task was sent to " + endpoint), dialogs.get(1));
		JsonObject config = lastPosted().getAsJsonObject("config");
		assertEquals("aggregation", config.get("type").getAsString());
		assertEquals(managedId.toString(), config.get("connectionId").getAsString());
		assertEquals("big_orders", config.get("outCollection").getAsString());
		// The pipeline is posted as a JSON string, so its $gt operand is checked as text.
		assertTrue(config.get("pipeline").getAsString().contains("\"$gt\": 2"), config.toString());
		// The tab is disposed so that later tests open their own.
		tab.dispose();
	}

	@Test
	void theSaveQueryArrowSavesTheQueryAsAViewOnTheRemoteServer() {
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		CollectionTab collectionTab = CollectionTab.create(folder, window, connection, tab, "shop", "orders");
		collectionTab.setFilter("{qty: {$gt: 2}}");
		collectionTab.setSort("{qty: -1}");
		// Posts are counted before the save, so exactly one new post can be checked afterwards.
		int posted = remote.received("/tasks").size();

		// The name dialog is answered with the view's name, then the confirmation and the outcome.
		List<String> dialogs = answerDialogs(3, "big_orders");
		chooseServer(item(collectionTab.saveMenu, "Save as View on Remote Server"));

		waitFor(() -> dialogs.size() == 3);
		// The second dialog, the confirmation that follows the name dialog, warns that the sort
		// set above is left out of the view.
		assertTrue(dialogs.get(1).contains("The sort isn't part of the view"), dialogs.get(1));
		assertEquals(posted + 1, remote.received("/tasks").size());
		JsonObject config = lastPosted().getAsJsonObject("config");
		assertEquals("view", config.get("type").getAsString());
		assertEquals("orders", config.get("sourceCollection").getAsString());
		assertEquals("big_orders", config.get("viewName").getAsString());
		// Both sides are parsed into Documents, so the spacing and quoting of the posted query do
		// not matter.
		assertEquals(Document.parse("{qty: {$gt: 2}}"), Document.parse(config.get("query").getAsString()));
		// No projection was set, and none is sent.
		assertFalse(config.has("projection"));
		tab.dispose();
	}

	@Test
	void anImportTaskIsSavedOnTheRemoteServer() throws Exception {
		Path file = home.resolve("orders.json");
		// The source file holds a single JSON document.
		java.nio.file.Files.writeString(file, "{\"_id\": 1, \"item\": \"pen\"}\n");
		ImportSpec spec = new ImportSpec().setKind(ImportSpec.Kind.JSON).setSourcePath(file.toString())
				.setTarget(managedId, "shop", "imported");
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		// The panel is built for an import item named Nightly, whose target is shop.imported on
		// the managed connection.
		JsonImportPanel panel = JsonImportPanel.create(folder, tab, (JsonImportItem) ImportItem.of("Nightly", spec), null);
		// Without a licence the task toolbar has no save menu (Tasks feature); the remote save of
		// its menu is asked directly, with the task's controller.
		assertEquals(null, find(panel, TaskToolBar.class).getMenu());
		// The supplier builds the export source on demand: the file as input, and shop.imported on
		// the managed connection as target with the ABORT id policy.
		NameSelector save = ArchiveSaveControl.create(panel, panel.getController(), () -> new JsonExportSource(
				new FileImportSource(file.toString()), new ExportTarget(managedId, "shop", "imported", ExportIdPolicy.ABORT, null)));
		// Nothing is selected yet, so selecting the endpoint below is what starts the save.
		assertTrue(save.getSelection().isEmpty());
		int posted = remote.received("/tasks").size();

		List<String> dialogs = answerDialogs(2, null);
		save.setSelection(endpoint);

		waitFor(() -> dialogs.size() == 2);
		// The confirmation says the server reads the file from the same path as on this computer,
		// and the posted source is that absolute path.
		assertTrue(dialogs.get(0).contains("the same path as on this computer"), dialogs.get(0));
		assertEquals(posted + 1, remote.received("/tasks").size());
		JsonObject task = lastPosted();
		// The description carries the item's name in quotes.
		assertTrue(task.get("description").getAsString().contains("'Nightly'"), task.toString());
		JsonObject config = task.getAsJsonObject("config");
		assertEquals("import", config.get("type").getAsString());
		assertEquals("JSON", config.get("format").getAsString());
		assertEquals(file.toAbsolutePath().toString(), config.get("source").getAsString());
		assertEquals("imported", config.get("collection").getAsString());
		tab.dispose();
	}

	@Test
	void aCopyToAnotherCollectionIsSavedOnTheRemoteServer() {
		// A copy of shop.orders, filtered to qty > 2, into shop.big_orders on the same managed
		// connection.
		ExportSpec spec = new ExportSpec().setFormat(ExportFormat.COLLECTION)
				.addSource(SourceSpec.collection(managedId, "shop", "orders").setFilter("{qty: {$gt: 2}}"))
				.setTargetCollection(managedId, "shop", "big_orders");
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		// Without a licence the task toolbar has no save menu (Tasks feature); the export tab's
		// remote save of that menu is asked directly.
		var panel = new ExportPanel(folder, tab) {
			NameSelector remoteSave() {
				return remoteStore();
			}
		};
		panel.loadItem(new ExportItem("Nightly", spec));
		NameSelector save = panel.remoteSave();
		// The message supplier is evaluated only if the assertion fails.
		assertTrue(save.getSelection().isEmpty(), () -> save.getSelection().toString());
		int posted = remote.received("/tasks").size();

		List<String> dialogs = answerDialogs(2, null);
		save.setSelection(endpoint);

		waitFor(() -> dialogs.size() == 2);
		assertTrue(dialogs.get(0).contains("adds the documents to shop.big_orders"), dialogs.get(0));
		assertEquals(posted + 1, remote.received("/tasks").size());
		JsonObject task = lastPosted();
		assertTrue(task.get("description").getAsString().contains("'Nightly'"), task.toString());
		JsonObject config = task.getAsJsonObject("config");
		assertEquals("copy", config.get("type").getAsString());
		assertEquals(managedId.toString(), config.get("connectionId").getAsString());
		assertEquals("orders", config.get("sourceCollection").getAsString());
		assertEquals("big_orders", config.get("targetCollection").getAsString());
		// Both queries are parsed, as in the view test, so the text form does not matter.
		assertEquals(Document.parse("{qty: {$gt: 2}}"), Document.parse(config.get("query").getAsString()));
		tab.dispose();
	}

	/** Opens the server list of the remote save cascade and picks the stand-in's address. */
	private static void chooseServer(MenuItem cascade) {
		// The cascade's submenu lists the configured endpoints. Show lets it fill before item 0 is
		// read, and that item must be the endpoint set up above.
		Menu servers = cascade.getMenu();
		servers.notifyListeners(SWT.Show, new Event());
		MenuItem server = servers.getItem(0);
		assertEquals(endpoint, server.getText());
		server.notifyListeners(SWT.Selection, new Event());
	}

	private static JsonObject lastPosted() {
		// Returns the last body posted to /tasks, parsed as a JSON object. With nothing posted,
		// get(-1) throws IndexOutOfBoundsException.
		List<String> bodies = remote.received("/tasks");
		return JsonParser.parseString(bodies.get(bodies.size() - 1)).getAsJsonObject();
	}

	private static MenuItem item(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			// The item text must match exactly once & mnemonics are stripped.
			if (item.getText().replace("&", "").equals(text)) {
				return item;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/**
	 * Searches depth-first and returns the menu of the first Table that has one. Null means the
	 * control tree has none.
	 */
	private static Menu findTableMenu(Control control) {
		if (control instanceof Table table && table.getMenu() != null) {
			return table.getMenu();
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				Menu menu = findTableMenu(child);
				if (menu != null) {
					return menu;
				}
			}
		}
		return null;
	}

	/**
	 * Answers the next dialogs titled "Save on Remote Server" or asking for a view name with OK
	 * (typing the name into a name dialog) and records the text each showed.
	 */
	private static List<String> answerDialogs(int count, String name) {
		List<String> texts = new ArrayList<>();
		// One deadline, 30 seconds from this call, covers all count dialogs together.
		long end = System.currentTimeMillis() + 30_000;
		Runnable[] answer = new Runnable[1];
		answer[0] = () -> {
			for (Shell open : display.getShells()) {
				// The main shell is skipped. Only visible shells whose title contains "Remote
				// Server" are answered.
				if (open != shell && !open.isDisposed() && open.isVisible()
						&& open.getText().contains("Remote Server")) {
					// A matching dialog without an OK button is left alone and checked again on
					// the next run.
					Button ok = findButton(open, "OK");
					if (ok != null) {
						Text input = find(open, Text.class);
						// The name is typed only when one was given and the dialog has a text
						// field.
						if (input != null && name != null) {
							input.setText(name);
						}
						// The dialog's labels are recorded before OK is pressed, while the dialog
						// still exists.
						texts.add(labels(open));
						ok.notifyListeners(SWT.Selection, new Event());
						// At most one dialog is answered per run; a following one is handled 200
						// ms later.
						break;
					}
				}
			}
			// Re-arms until count texts are recorded or the deadline passes.
			if (texts.size() < count && System.currentTimeMillis() < end) {
				display.timerExec(200, answer[0]);
			} else if (texts.size() < count) {
				// Any other dialog left open is closed, so the test fails instead of waiting.
				for (Shell open : display.getShells()) {
					if (open != shell && !open.isDisposed()) {
						// Each leftover shell is recorded with its title and labels before it is
						// disposed.
						texts.add("unexpected: " + open.getText() + ": " + labels(open));
						open.dispose();
					}
				}
			}
		};
		display.timerExec(200, answer[0]);
		return texts;
	}

	/**
	 * Collects Label texts, each on its own line, depth-first through nested composites; the tests
	 * check them with contains or startsWith.
	 */
	private static String labels(Composite parent) {
		StringBuilder text = new StringBuilder();
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label) {
				text.append(label.getText()).append('\n');
			} else if (child instanceof Composite composite) {
				text.append(labels(composite));
			}
		}
		return text.toString();
	}

	private static Button findButton(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			// Buttons match on their text with & mnemonics removed, and nested composites are
			// searched depth-first.
			if (child instanceof Button button && button.getText().replace("&", "").equals(text)) {
				return button;
			}
			if (child instanceof Composite composite) {
				Button found = findButton(composite, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
