package app.share;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppWindow;
import app.queries.tree.SharedFolderNode;
import app.queries.tree.ItemNode;
import app.queries.tree.ResourceTreeView;
import app.session.ConnectionService;
import app.session.SessionManager;
import app.session.accessmanager.AccessSettings;
import app.share.credentials.ui.ConnectionCopyMode;
import app.utils.connman.AuthMechanism;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import stubs.accessmanager.AccessManagerStandIn;
import stubs.vendor.VendorServicesStandIn;
import t3.common.oidc.OidcTokens;
import t3.eldanex.gui.bookmarks.NewBookmarkDialog;
import t3.eldanex.gui.queries.QueryLibrary;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.QuickShare;
import t3.share.gui.actions.TeamSharingLauncher;
import t3.share.resources.QuickShareManager;
import t3.share.ui.InvitesDialog;
import t3.share.ui.quickshare.QuickShareDialog;
import t3.sharing.ShareListener;
import t3.sharing.changes.ShareChangeHandler;
import t3.sharing.client.QuickShareService;
import t3.sharing.client.ShareClient;
import t3.sharing.folders.SharedFolder;
import t3.sharing.folders.SharedFoldersService;
import t3.sharing.handlers.ShareInviteHandler;
import t3.sharing.handlers.ShareRequestHandler;
import t3.sharing.invites.InviteManager;
import t3.sharing.service.ShareService;
import t3.sharing.session.ShareSession;
import t3.utils.connman.model.ServerEntry;
import t3.utils.gui.LaunchRecorder;
import t3.utils.queries.bookmarks.manager.dialogs.BookmarkEditDialog;
import t3.utils.settings.SessionSettings;

/**
 * Team sharing against the vendor stand-in's share server, in the main window, as two users who
 * sign in at the Access Manager stand-in: Ada makes a shared folder (the Connection Manager's "New
 * shared folder"), invites Bob from the folder's access dialog and saves a query into the folder;
 * Bob's share session brings the invitation, he accepts it in the invites dialog and finds the
 * query in the folder. Quick Share of a connection hands on the copy mode chosen for its
 * credentials. (Team sharing is gated by the licence; the tests start behind that gate.)
 */
class TeamSharingTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static VendorServicesStandIn vendor;
	private static AccessManagerStandIn accessManager;
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		LaunchRecorder.install();
		// The program's files under the user's home go to the temporary folder.
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		port = mongo.bind().getPort();
		vendor = VendorServicesStandIn.start(0);
		System.setProperty(ShareService.SERVER_PROPERTY, vendor.address() + "/share");
		accessManager = AccessManagerStandIn.start(0);
		// The Access Manager address of the preferences.
		AccessSettings.getInstance().setAccessManagerEndpoint(accessManager.address());

		SessionSettings.getInstance().setWelcomeSeen(true);
		openWindow();
		// The share events' handlers, as the program's start registers them.
		ShareRequestHandler.INSTANCE.setupEventHandler();
		ShareInviteHandler.INSTANCE.setupEventHandler();
		ShareListener.INSTANCE.setupEventHandler();
		ShareChangeHandler.INSTANCE.setupEventHandler();
		// Lets pending events on the display run before the tests start.
		flush();
	}

	@AfterAll
	static void stop() {
		ShareSession.INSTANCE.stop();
		stopWindow();
		vendor.close();
		accessManager.close();
		mongo.shutdownNow();
	}

	@Test
	void aQuerySavedInASharedFolderReachesTheInvitedMember() throws Exception {
		signIn("ada");
		runWithDialog(() -> new TeamSharingLauncher().launch("Connection Manager"), dialog -> {
			find(dialog, Text.class).setText("Team queries");
			press(dialog, "OK");
		});
		// The folder just made is the first and only one; its maker is its admin.
		SharedFolder folder = SharedFoldersService.INSTANCE.getSharedFolders().get(0);
		assertEquals("Team queries", folder.getName());
		assertTrue(folder.isAdmin());

		// Manage access of the folder (the My resources pane's button for the selected folder).
		ResourceTreeView resources = find(shell, ResourceTreeView.class);
		runWithDialog(() -> resources.openFolderView(new SharedFolderNode(folder, null)), dialog -> {
			find(dialog, Text.class).setText("bob@example.test");
			// The second role of the list; Bob later holds the folder as editor.
			find(dialog, Combo.class).select(1);
			press(dialog, "Invite");
			// Two rows: Ada, who made the folder, and Bob.
			assertEquals(2, find(dialog, Table.class).getItemCount(), "Bob is listed after Ada");
			press(dialog, "Close");
		});

		// Create new query in the shared folder.
		runWithDialog(() -> new NewBookmarkDialog(AppWindow.getShell(), QueryLibrary.forFolder(folder).getResource()).open(), dialog -> {
			// Texts come in widget order: the first is the name, the second the query.
			List<Text> texts = findAll(dialog, Text.class);
			texts.get(0).setText("Late orders");
			texts.get(1).setText("{ late: true }");
			press(dialog, "OK");
		});

		signIn("bob");
		// Bob's session is started anew, so the invitation made for him is fetched.
		ShareSession.INSTANCE.restart(0L);
		waitFor(() -> !InviteManager.INSTANCE.getInvites().isEmpty());
		assertEquals("ada@example.test", InviteManager.INSTANCE.getInvites().get(0).getString("from"));
		assertTrue(SharedFoldersService.INSTANCE.getSharedFolders().isEmpty(), "Bob is no member before he accepts");

		runWithDialog(() -> new InvitesDialog(AppWindow.getShell()).open(), dialog -> {
			Table table = find(dialog, Table.class);
			assertEquals("Team queries", table.getItem(0).getText(0));
			table.setSelection(0);
			press(dialog, "Accept");
			// An accepted invitation leaves the table.
			assertEquals(0, table.getItemCount());
			press(dialog, "Close");
		});

		SharedFolder joined = SharedFoldersService.INSTANCE.getSharedFolders().get(0);
		assertEquals("Team queries", joined.getName());
		assertEquals("editor", joined.getRole());
		SharedFolderNode node = new SharedFolderNode(joined, null);
		// The count in brackets is the folder's number of queries: Ada's one.
		assertEquals("Shared queries (1)", node.getBookmarkNode().getName());
		ItemNode query = (ItemNode) node.getBookmarkNode().getChildren().iterator().next();
		assertEquals("Late orders", query.getName());
		QueryContext record = query.loadRecord().get(20, TimeUnit.SECONDS);
		assertEquals("{ late: true }", record.getText());

		// Bob, an editor of the folder, changes the query (its Edit menu item).
		runWithDialog(() -> new BookmarkEditDialog(AppWindow.getShell(), record).open(), dialog -> {
			findAll(dialog, Text.class).get(1).setText("{ late: true, paid: false }");
			press(dialog, "OK");
		});
		// Read back from the share server, so the edit is shown to be stored there and not only
		// locally.
		Document stored = ShareClient.get("/resources/" + query.getResource().getObjectId().toHexString());
		assertEquals("{ late: true, paid: false }", BookmarkStore.importItem(stored.get("content", Document.class)).getText());
	}

	@Test
	void quickSharedConnectionCarriesWhatItsCopyModeLetsGo() throws Exception {
		ConnectionSettings reports = new ConnectionSettings();
		reports.setName("reports");
		reports.setStandaloneAddress(new ServerEntry("localhost", port));
		reports.setAuthMechanism(AuthMechanism.SHA256);
		reports.setUsername("reporter");
		reports.setPassword("s3cret".toCharArray(), true);
		MongoConnectionManager.getInstance().add(reports);

		signIn("carol");
		// The user name only, as chosen in the share dialog.
		ConnectionCopyMode.COPY_USERNAME.apply(reports);
		// Each mode is applied right before its share, so each recipient gets what the mode then
		// set lets go.
		quickShare(reports, "dave@example.test");
		// Nothing of the credentials: what a connection shares unless the user chooses otherwise.
		ConnectionCopyMode.DO_NOT_COPY.apply(reports);
		quickShare(reports, "erin@example.test");
		ConnectionCopyMode.COPY_USERNAME_AND_PASSWORD.apply(reports);
		quickShare(reports, "frank@example.test");

		// All three shares are sent while carol is signed in; each recipient then signs in to
		// accept his own.
		signIn("dave");
		ConnectionSettings withUser = accept();
		assertEquals("reporter", withUser.getUsername());
		assertEquals(AuthMechanism.SHA256, withUser.getAuthMechanism());
		// The user name and mechanism come along, the password does not.
		assertFalse(withUser.hasPassword(), "the password stays with its owner");

		signIn("erin");
		ConnectionSettings plain = accept();
		assertFalse(plain.hasUser());
		// With no credentials, the address still comes along.
		assertEquals("localhost:" + port, plain.getStandaloneAddress().getAddress());

		signIn("frank");
		ConnectionSettings withPassword = accept();
		assertEquals("reporter", withPassword.getUsername());
		assertEquals("s3cret", withPassword.getUserPassword().getPlainText());
	}

	/** Quick Share from the resource tree's menu (behind its licence check): the share dialog, then the recipients. */
	private static void quickShare(ConnectionSettings connection, String recipient) {
		runWithDialog(() -> new QuickShareDialog(AppWindow.getShell(), connection).open(), dialog -> {
			find(dialog, Text.class).setText(recipient);
			press(dialog, "OK");
		});
	}

	/** The one quick share the signed-in user received, accepted: the connection it added. */
	private static ConnectionSettings accept() {
		QuickShareService.INSTANCE.retrieveQuickSharesAndNotify();
		List<QuickShare> received = QuickShareService.INSTANCE.getQuickShares();
		// Each recipient got exactly one share, from carol.
		assertEquals(1, received.size());
		assertEquals("carol@example.test", received.get(0).getSender());
		// Counted before accepting: the accepted connection is expected last in the list, one more
		// than before.
		int before = MongoConnectionManager.getInstance().getConnections().size();
		QuickShareManager.INSTANCE.acceptQuickShare(received.get(0));
		assertTrue(QuickShareService.INSTANCE.getQuickShares().isEmpty());
		List<ConnectionSettings> connections = MongoConnectionManager.getInstance().getConnections();
		assertEquals(before + 1, connections.size());
		ConnectionSettings added = connections.get(connections.size() - 1);
		assertEquals("reports", added.getName());
		return added;
	}

	/** Signs in at the Access Manager stand-in through the program's sign-in, playing the browser. */
	private static void signIn(String user) throws Exception {
		accessManager.setUser(user);
		// Counted before loginAsync starts, so its launch is not missed; launched(before + 1) asks
		// for one more.
		int before = LaunchRecorder.launched(0).size();
		var signIn = new ConnectionService().loginAsync();
		List<String> launched = LaunchRecorder.launched(before + 1);
		HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(launched.get(launched.size() - 1))).build(),
				HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode(), page.body());
		OidcTokens tokens = signIn.get(30, TimeUnit.SECONDS);
		assertFalse(tokens.hasError(), tokens.getError());
		SessionManager.getInstance().setToken(tokens);
		// Marked outdated, so shared folders are read afresh for the user now signed in.
		SharedFoldersService.INSTANCE.setCacheOutdated();
	}

	private interface DialogDriver {
		void drive(Shell dialog) throws Exception;
	}

	/** Opens a dialog and drives it, as the user does, once it is shown. */
	private static void runWithDialog(Runnable open, DialogDriver driver) {
		// One-element arrays let the timer callbacks hand results back to this method.
		Throwable[] failure = new Throwable[1];
		// Looks first after 200 ms, then every 100 ms, until the active shell is not the main one;
		// the timers fire while open.run is in the dialog's event loop.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				Shell dialog = display.getActiveShell();
				if (dialog == null || dialog == shell) {
					display.timerExec(100, this);
					return;
				}
				try {
					driver.drive(dialog);
				} catch (Throwable e) {
					failure[0] = e;
					// Closing the dialog lets open.run return, so the failure is reported instead
					// of hanging.
					dialog.close();
				}
			}
		});
		boolean[] done = new boolean[1];
		// A dialog still open after 20 s (say, an error over the driven one) fails the test instead of hanging it.
		display.timerExec(20_000, () -> {
			// Once open.run has returned, done makes a late firing look at no shell.
			for (Shell other : done[0] ? new Shell[0] : display.getShells()) {
				if (other != shell && !other.isDisposed()) {
					failure[0] = new AssertionError("still open: " + other.getText());
					other.close();
				}
			}
		});
		open.run();
		done[0] = true;
		// A failure from the driver or the watchdog fails the test here.
		assertNull(failure[0], () -> "driving the dialog failed: " + failure[0]);
	}

	private static void press(Shell dialog, String text) {
		// The mnemonic's & is dropped before the text is compared.
		Button button = findAll(dialog, Button.class).stream().filter(b -> text.equals(b.getText().replace("&", ""))).findFirst()
				.orElseThrow(() -> new AssertionError("no button " + text));
		button.notifyListeners(SWT.Selection, null);
	}

	private static <T> T find(Control control, Class<T> type) {
		List<T> found = findAll(control, type);
		// An empty list is turned to null, so the assertion fails with "no " and the type's name.
		assertNotNull(found.isEmpty() ? null : found, "no " + type.getSimpleName());
		return found.get(0);
	}

	private static <T> List<T> findAll(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(control, type, found);
		return found;
	}

	/**
	 * Parent before children, depth first, so find returns the first match in tree order.
	 */
	private static <T> void collect(Control control, Class<T> type, List<T> found) {
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				collect(child, type, found);
			}
		}
	}
}
