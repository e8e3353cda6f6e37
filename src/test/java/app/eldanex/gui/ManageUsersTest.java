/*
 * Opens the main window on an in-process server, selects the shop database in the connection tree
 * and fires Database > Manage Users through the menu's SWT events. A timer that reschedules itself
 * notes and closes any dialog that opens meanwhile, so a dialog cannot leave the test waiting. The
 * test pumps until a Users tab or a dialog shows up, then checks that the tab is titled for shop
 * and that its control holds that database name.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bson.Document;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.roles.UsersTab;
import t3.utils.swt.tabs.TabItem;

/**
 * Database > Manage Users with a database selected in the connection tree opens the Users tab of
 * that database.
 */
class ManageUsersTest {

	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		// Inserting a document creates the shop database, so it appears under the connection.
		connection.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void manageUsersOpensTheUsersTabOfTheSelectedDatabase() {
		OpenConnectionsTreeView view = window.getTreeView();
		TreeItem local = waitForItem(() -> view.getTree().getItems(), "local");
		view.getTree().setSelection(local);
		view.addSelected();
		// Expands the connection one level so its databases load.
		view.getTreeViewer().expandToLevel(local.getData(), 1);
		view.getTree().setSelection(waitForItem(local::getItems, "shop"));

		// The dialogs that open over the window (a refused selection, or the in-process server's
		// answer to usersInfo, which it does not have) are noted and closed.
		List<String> dialogs = new ArrayList<>();
		// A one-element array lets the lambda reach itself and schedule its next run.
		Runnable[] closer = new Runnable[1];
		closer[0] = () -> {
			for (Shell open : display.getShells()) {
				// Skips the main shell and takes only shells whose data is a JFace Window, i.e.
				// dialogs.
				if (open != shell && open.getData() instanceof Window) {
					dialogs.add(open.getText());
					open.close();
				}
			}
			// Runs again every 100 ms until it is cancelled below.
			display.timerExec(100, closer[0]);
		};
		display.timerExec(100, closer[0]);
		Menu database = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> i.getText().equals("&Database"))
				.findFirst().orElseThrow().getMenu();
		// Show lets the menu's listeners set up its items as opening it would.
		database.notifyListeners(SWT.Show, new Event());
		MenuItem manageUsers = Arrays.stream(database.getItems()).filter(i -> i.getText().equals("Manage &Users"))
				.findFirst().orElseThrow();
		manageUsers.notifyListeners(SWT.Selection, new Event());
		pumpUntil(() -> usersTab() != null || !dialogs.isEmpty());
		// A negative delay cancels the pending timer, so the closer stops once the wait is over.
		display.timerExec(-1, closer[0]);

		assertTrue(usersTab() != null, () -> "no Users tab; dialogs " + dialogs);
		assertEquals("Users: shop", usersTab().getText());
		assertEquals("shop", ((UsersTab) usersTab().getTabControl()).getDatabaseName());
	}

	/**
	 * The first tab whose control is a UsersTab, or null while none is open.
	 */
	private static TabItem usersTab() {
		return Arrays.stream(window.getTabFolder().getTabItems()).filter(t -> t.getTabControl() instanceof UsersTab)
				.findFirst().orElse(null);
	}
}
