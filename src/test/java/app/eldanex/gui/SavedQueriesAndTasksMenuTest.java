/*
 * Drives the saved-query and saved-task actions of the main window against an in-process MongoDB
 * holding three orders with qty 5, 1 and 9. Each test opens a tab and reaches the actions through
 * the active tab, as the menu bar finds it. Each dialog an action opens is answered by an onDialog
 * watcher that is registered before the call, so that it is already polling while the action runs.
 * Results are checked where the actions leave them: in the bookmark store, in the task repository,
 * and in the tab's query and result tree. All tests share the one window and server held in
 * WindowFixture's static fields.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.VisualQueryTaskPanel;
import app.utils.connman.MongoServerConnection;
import t3.eldanex.gui.query.SavedQueriesTab;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.model.DataItem;
import t3.model.ExportItem;
import t3.tasks.TaskRepository;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.query.QueryDefinition;
import t3.utils.swt.tabs.TabContent;

/**
 * File > Load query, Save query and Save query as act on the collection tab, File > Load task,
 * Save task and Save task as on a task editor (the export tab). The items stand behind licence
 * checks, so the tests start at what the items call: the window's active tab as the menu bar finds
 * it, as a saved-queries tab or a task panel.
 */
class SavedQueriesAndTasksMenuTest {

	@TempDir
	static Path home;
	/**
	 * The connection "local" as opened in the window, used to seed collections straight into the
	 * in-process server.
	 */
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		// false keeps the connection out of the connection tree, which these tests never use.
		connection = startWindow(home, false);
		// With qty 5, 1 and 9, the filter {qty: {$gt: 2}} matches two orders (5 and 9), the count
		// the first test waits for after loading.
		connection.getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1),
				new Document("_id", 3).append("item", "pad").append("qty", 9)));
	}

	@AfterAll
	static void stop() {
		// Disposes the shell, disconnects every connection and stops the server.
		stopWindow();
	}

	@Test
	void collectionTabSavesSavesAsAndLoadsQueries() {
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "shop", "orders", null), "TREE");
		// The tab's first query must finish before the filter is changed, or its result could
		// overwrite the test's later state.
		waitFor(() -> !tab.isRunning());
		// assertInstanceOf both checks the type and returns the tab cast, ready for its save and
		// load calls.
		SavedQueriesTab queries = assertInstanceOf(SavedQueriesTab.class, activeTab());

		tab.setFilter("{qty: {$gt: 2}}");
		// Save without a name stores the query as "orders query", the name the assertion below
		// expects for this collection.
		queries.saveQuery();
		tab.setFilter("{qty: 1}");
		// Registered before saveQueryAs so that the name prompt is answered while that call runs.
		onDialog("Save query as", dialog -> {
			find(dialog, Text.class).setText("single ink");
			press(dialog, "OK");
		});
		queries.saveQueryAs();
		// toMap throws on a duplicate name, so a second entry under either name would fail here
		// rather than pass unnoticed.
		Map<String, String> saved = BookmarkStore.getAll().stream().filter(QueryDefinition.class::isInstance)
				.collect(Collectors.toMap(q -> q.getName(), q -> ((QueryDefinition) q).getFilter()));
		// Exact equality shows that each save stored one entry and that Save as did not replace
		// the first one.
		assertEquals(Map.of("orders query", "{qty: {$gt: 2}}", "single ink", "{qty: 1}"), saved);

		// Clears the filter so that the check after loading can only pass through the loaded
		// query.
		tab.setFilter("{}");
		onDialog("Load query", dialog -> {
			org.eclipse.swt.widgets.List list = find(dialog, org.eclipse.swt.widgets.List.class);
			list.setSelection(list.indexOf("orders query"));
			// SWT's setSelection sends no Selection event, so the event is fired by hand, as a
			// user's click would fire it.
			list.notifyListeners(SWT.Selection, new Event());
			press(dialog, "Load");
		});
		queries.loadQuery();
		// The filter text comes back exactly as it was saved.
		assertEquals("{qty: {$gt: 2}}", tab.getQuery());
		// Loading also reruns the query; 2 items are the orders with qty 5 and 9.
		waitFor(() -> !tab.isRunning() && tab.getView() != null
				&& tab.getView().getTreeView().getTree().getItemCount() == 2);
	}

	@Test
	void cancellingTheSavePromptOfViewCloseTabKeepsTheTabAndItsQuery() {
		// A collection of its own, so this tab's state does not mix with the orders tab of the
		// other tests.
		connection.getDatabase("shop").getCollection("carts").insertOne(new Document("_id", 1));
		CollectionTab tab = window.openView(new ConnectionGroup(connection, "shop", "carts", null), "TREE");
		waitFor(() -> !tab.isRunning());
		// the user types into the query field
		shell.forceActive();
		// The shell is activated and the tab activated, then pending events are flushed, so that
		// View > Close Tab acts on this tab.
		tab.activate();
		flush();
		tab.setFilter("{_id: 1}");
		assertTrue(tab.hasQuery(), "the query counts as edited");

		// Menu texts keep their mnemonic ampersand, hence "&View".
		Menu view = Arrays.stream(shell.getMenuBar().getItems()).filter(i -> i.getText().equals("&View"))
				.findFirst().orElseThrow().getMenu();
		// Fires the Show event a menu gets when it opens, so that any items built or updated on
		// showing are present.
		view.notifyListeners(SWT.Show, new Event());
		// The accelerator follows a tab character in the item text, so only the part before it is
		// compared.
		MenuItem closeTab = Arrays.stream(view.getItems()).filter(i -> i.getText().split("\t")[0].equals("C&lose Tab"))
				.findFirst().orElseThrow();
		// The watcher answers Cancel to the prompt that an edited query raises on closing.
		onDialog("Close tab", dialog -> press(dialog, "Cancel"));
		closeTab.notifyListeners(SWT.Selection, new Event());
		// Runs the events left pending by the close action before the tab is checked.
		flush();

		assertFalse(tab.isDisposed(), "the tab stays open");
		assertEquals("{_id: 1}", tab.getQuery());
	}

	@Test
	void exportTabSavesSavesAsAndLoadsTasks() {
		// The saved connection's id, which the export source below refers to.
		UUID connectionId = local.getId();
		ExportPanel panel = openExport();
		// Puts a task named "nightly" into the panel: a JSON export of shop.orders to orders.json
		// in the test folder.
		panel.loadItem(new ExportItem("nightly", new ExportSpec().addSource(SourceSpec.collection(connectionId, "shop", "orders"))
				.setFormat(ExportFormat.JSON).setTarget(ContainerTarget.file(home.resolve("orders.json").toString()))));
		VisualQueryTaskPanel tasks = assertInstanceOf(VisualQueryTaskPanel.class, activeTab());

		// Each save ends in a "Task saved" notice that has to be closed before the call goes on.
		onDialog("Task saved", dialog -> press(dialog, "Close"));
		tasks.saveTask();
		// Two watchers are queued for saveTaskAs: one for its name prompt and one for the notice
		// after it; each watcher handles one dialog.
		onDialog("Save Task As", dialog -> {
			find(dialog, Text.class).setText("weekly");
			press(dialog, "OK");
		});
		onDialog("Task saved", dialog -> press(dialog, "Close"));
		tasks.saveTaskAs();
		// Sorted so that the repository's order does not matter; exactly two tasks show that Save
		// as added "weekly" next to "nightly".
		assertEquals(List.of("nightly", "weekly"),
				TaskRepository.getInstance().getTasks().stream().map(DataItem::getName).sorted().toList());

		// A second export tab is opened, and the task is loaded into it.
		openExport();
		onDialog("Load Task", dialog -> {
			org.eclipse.swt.widgets.List list = find(dialog, org.eclipse.swt.widgets.List.class);
			list.setSelection(list.indexOf("nightly"));
			press(dialog, "Load");
		});
		// Titles compare case-sensitively, so this "Load task" prompt about unsaved changes and
		// the "Load Task" chooser above each match only their own watcher.
		onDialog("Load task", dialog -> press(dialog, "Discard changes and continue"));
		((VisualQueryTaskPanel) activeTab()).loadTask();
		// Polls because the loaded panel may only become the active tab after loadTask has
		// returned.
		waitFor(() -> activeTab() instanceof ExportPanel loaded && "nightly".equals(loaded.getController().getTaskName()));
	}

	/** The active tab as File > Load/Save query and task find it. */
	private static TabContent activeTab() {
		// Reads the active tab through the root panel's connection, the same path the File menu
		// items take.
		return window.getRootPanel().getConnection().getActiveTabContent();
	}

	/** Runs the action on the dialog with the title once it shows (within 20 s), then closes it. */
	private static void onDialog(String title, Consumer<Shell> action) {
		// Deadline of 20 s, after which polling stops without acting; the test then fails on the
		// effect that is missing.
		long end = System.currentTimeMillis() + 20_000;
		// A one-element array lets the lambda reschedule itself through poll[0].
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			for (Shell open : display.getShells()) {
				// Unlike WindowFixture.onDialog, this watcher does not skip the main shell; it
				// matches only a visible shell with exactly this title.
				if (!open.isDisposed() && open.isVisible() && title.equals(open.getText())) {
					try {
						action.accept(open);
					} finally {
						// a dialog the action leaves open is closed, so that the test goes on
						if (!open.isDisposed()) {
							// Also runs when the action throws, so a failed answer never leaves a
							// modal dialog blocking the test.
							open.close();
						}
					}
					// One dialog per watcher: after handling it the watcher stops rescheduling
					// itself.
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				// Checks again every 100 ms until the deadline.
				display.timerExec(100, poll[0]);
			}
		};
		display.timerExec(100, poll[0]);
	}

	private static void press(Shell dialog, String text) {
		// Ampersands are removed so that "OK" matches a button labelled "&OK"; if no button
		// matches, find returns null and this call throws inside the watcher.
		find(dialog, Button.class, b -> b.getText().replace("&", "").equals(text)).notifyListeners(SWT.Selection, new Event());
	}

	/** What the toolbar's Export opens (ImportExportActions.runExportFlow after its dialog). */
	private static ExportPanel openExport() {
		// Empty item list, JSON format and the active tab folder as the place to open it.
		TabOpener.openExportTab(new ImportWizardTask(window, List.of(), ExportFormat.JSON, "T3WizardDialog",
				window.getTabFolder().getActiveFolder()));
		// Relies on the new export tab becoming the folder's current content; otherwise the cast
		// fails.
		return (ExportPanel) window.getTabFolder().getCurrentContent();
	}
}
