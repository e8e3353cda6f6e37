/*
 * Drives the Preferences and Check for Updates items of the main window's menu bar. Modal dialogs
 * are answered by a Runnable that re-arms itself with display.timerExec, because a menu handler
 * that opens a modal dialog may not return until that dialog closes. Every message dialog seen is
 * recorded and closed, so the test can assert on its text. The updates test points the check at a
 * local vendor services server through system properties and clears them afterwards.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import stubs.vendor.VendorServicesStandIn;
import t3.utils.gui.panels.ConfigDialog;
import t3.utils.online.updates.UpdateManager;
import t3.utils.settings.AiSettingsChecker;

/**
 * Edit > Preferences on a fresh install: OK saves after the MongoDB Tools page was shown with the
 * program's own default folder. Help > Check for Updates, with an installed version set, asks the
 * vendor stand-in from the menu and on its schedule.
 */
class PreferencesAndUpdatesTest {

	/**
	 * JUnit creates one directory for the class, which the static setup passes on.
	 */
	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		startServer(home);
		openWindow();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void okSavesWithTheDefaultToolsFolder() {
		List<String> errors = new ArrayList<>();
		// pressed[0] marks that OK was pressed. pressed[1] tells the driver to stop re-arming once
		// the wait is over.
		boolean[] pressed = new boolean[2];
		// A one-element array lets the lambda refer to itself when it re-schedules.
		Runnable[] driver = new Runnable[1];
		driver[0] = () -> {
			// scheduled first: OK may open a modal dialog before this returns
			if (!pressed[1]) display.timerExec(100, driver[0]);
			for (Shell open : display.getShells()) {
				if (open.isDisposed() || !open.isVisible()) continue;
				// A message dialog during the save counts as an error, and closing it keeps the
				// modal loop from waiting on it.
				if (open.getData() instanceof MessageDialog) {
					errors.add(open.getText() + ": " + labels(open));
					open.close();
				} else if (open.getData() instanceof ConfigDialog && !pressed[0]) {
					// the user opens the MongoDB Tools page, then presses OK
					Tree tree = find(open, Tree.class);
					// findItem expands items as it searches, so the page is found even under a
					// collapsed node.
					TreeItem tools = findItem(tree.getItems(), "MongoDB Tools");
					tree.setSelection(tools);
					// Changing the selection in code sends no event, so the page switch is
					// signalled by hand, with the item set on the event.
					tree.notifyListeners(SWT.Selection, selectionOf(tools));
					pressed[0] = true;
					press(open, IDialogConstants.OK_LABEL);
				} else if (open.getData() instanceof ConfigDialog dialog && !errors.isEmpty()) {
					dialog.close();
				}
			}
		};
		// Armed before the menu is selected, because the handler may sit in the dialog's modal
		// loop, where only timer callbacks can act.
		display.timerExec(100, driver[0]);
		select(menuItem("Edit", "Preferences"));
		// Done when OK was pressed and no preferences dialog shell remains.
		waitFor(() -> pressed[0] && Arrays.stream(display.getShells()).noneMatch(s -> s.getData() instanceof ConfigDialog));
		pressed[1] = true;

		assertEquals(List.of(), errors);
		// The expected value is the install directory's mongodb-tools/bin folder.
		assertEquals(AppPaths.getInstallDirectory().resolve("mongodb-tools").resolve("bin").toString(),
				AiSettingsChecker.getInstance().getValue("mongoToolsFolder"));
	}

	@Test
	void checkForUpdatesAsksTheVendorStandIn() throws Exception {
		try (VendorServicesStandIn server = VendorServicesStandIn.start(0)) {
			server.publishVersion("2024.2.0");
			// The update check is pointed at updates.xml on the local server.
			System.setProperty(UpdateManager.UPDATE_URL_PROPERTY, server.address() + "/updates.xml");
			// The installed version is set below the published one, so the check should report an
			// update.
			System.setProperty("install4j.sys.version", "2024.1.0");
			MenuItem check = menuItem("Help", "Check for Updates");
			assertTrue(check.isEnabled(), check.getText());

			List<String> shown = new ArrayList<>();
			Runnable[] driver = new Runnable[1];
			// Closes the first message dialog it finds and stops; until then it polls again every
			// 100 ms.
			driver[0] = () -> {
				for (Shell open : display.getShells()) {
					if (!open.isDisposed() && open.getData() instanceof MessageDialog) {
						shown.add(open.getText() + ": " + labels(open));
						open.close();
						return;
					}
				}
				display.timerExec(100, driver[0]);
			};
			display.timerExec(100, driver[0]);
			select(check);
			waitFor(() -> !shown.isEmpty());
			assertTrue(shown.get(0).startsWith("Check for Updates: ") && shown.get(0).contains("2024.2.0 is available"),
					shown.get(0));

			// the daily check, as the update scheduler runs it, announces the update
			Thread scheduled = new Thread(UpdateManager.getInstance()::checkForUpdates);
			// The check runs on a plain thread, off the UI thread, while the UI thread waits for
			// the announcement to show.
			scheduled.start();
			waitFor(() -> Arrays.stream(display.getShells())
					.anyMatch(s -> !s.isDisposed() && labels(s).contains("2024.2.0 is available")));
			// Joining with a five-second limit keeps a stuck check from holding the test.
			scheduled.join(5_000);
		} finally {
			// Cleared so that later tests see neither property.
			System.clearProperty(UpdateManager.UPDATE_URL_PROPERTY);
			System.clearProperty("install4j.sys.version");
		}
	}

	/** The item of the menu bar's menu whose text starts with the label (after its mnemonic). */
	private static MenuItem menuItem(String menu, String label) {
		for (MenuItem top : shell.getMenuBar().getItems()) {
			// Menu texts may carry & mnemonic markers, which are stripped before comparing.
			if (top.getText().replace("&", "").equals(menu)) {
				Menu items = top.getMenu();
				// Sending Show gives menus that fill their items when shown the chance to do so;
				// after that, only the start of the item text must match.
				items.notifyListeners(SWT.Show, new Event());
				for (MenuItem item : items.getItems()) {
					if (item.getText().replace("&", "").startsWith(label)) return item;
				}
			}
		}
		throw new AssertionError("no " + menu + " > " + label);
	}

	private static void select(MenuItem item) {
		item.notifyListeners(SWT.Selection, new Event());
	}

	private static Event selectionOf(TreeItem item) {
		Event event = new Event();
		event.item = item;
		return event;
	}

	private static TreeItem findItem(TreeItem[] items, String text) {
		for (TreeItem item : items) {
			if (item.getText().equals(text)) return item;
			// An Expand event is sent before setExpanded, because expanding in code sends none.
			// Items filled on expand would otherwise have no children to search.
			Event expand = new Event();
			expand.item = item;
			item.getParent().notifyListeners(SWT.Expand, expand);
			item.setExpanded(true);
			TreeItem found = findItem(item.getItems(), text);
			if (found != null) return found;
		}
		return null;
	}

	private static void press(Composite parent, String label) {
		button(parent, label).notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Gathers the text of every Label in the control's tree, depth-first, each followed by a
	 * space.
	 */
	private static String labels(Control control) {
		StringBuilder text = new StringBuilder();
		if (control instanceof Label label) text.append(label.getText()).append(' ');
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) text.append(labels(child));
		}
		return text.toString();
	}
}
