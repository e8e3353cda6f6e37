/*
 * Starts the main window over a temporary home folder and seeds hr.people with four documents,
 * then drives the data masking tab in two ways. The first test saves a job through TaskRepository,
 * reloads it and opens it in a tab. It then changes the mapping and presses "Save task", reloads
 * again, schedules the task once, and checks hr.people_masked. The second test opens a tab for a
 * new job, works its table context menu, and runs the selected unit while a display timer closes
 * the result dialog. It then checks that the telemetry listener received one EXECUTED_DATA_MASKING
 * report. Both tests share the static connection and the fixture's window, so the second one
 * removes its listener and disposes its tab in a finally block.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.hex.JsonDocumentReader;
import t3.model.DataMaskingItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskSchedule;
import t3.tasks.TaskScheduler;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.FieldType;
import t3.utils.logging.TelemetryEvent;
import t3.utils.logging.TelemetryListener;
import t3.utils.logging.TelemetryReporter;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;

/**
 * A data masking task saved to the tasks folder, reopened in its tab in the main window (past the
 * licence check of the tab opener), changed and saved from the tab, then run by the scheduler:
 * the target collection gets the rules saved from the tab. A tab opened for a new job is the same
 * tab, with the units table's context menu, and a run from it is reported to the telemetry log.
 */
class DataMaskingTaskTest {

	/**
	 * JUnit creates this folder once for the class, and the window is started over it, so both
	 * tests share it.
	 */
	@TempDir
	static Path home;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, false);
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			people.add(new Document("_id", i).append("email", "person" + i + "@example.com").append("salary", 1000 * (i + 1)));
		}
		connection.getDatabase("hr").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void aSavedTaskReopensInItsTabAndRunsOnItsSchedule() throws Exception {
		MaskingJob job = MaskingJob.create(connection, List.of(new Pair<>("hr", "people")));
		List<DocumentAttribute> sample = new ArrayList<>();
		for (Document document : connection.getDatabase("hr").getCollection("people").find()) {
			sample.add(JsonDocumentReader.readDocument(document));
		}
		// Only the email rule gets a technique before saving, which is why the reopened mapping is
		// expected to report one rule.
		MaskingMethod rules = MaskingMethod.detect(sample);
		rules.setTechnique(rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHOW_LAST_CHARS);
		job.getUnits().get(0).setMapping(rules);
		TaskRepository repository = TaskRepository.getInstance();
		DataMaskingItem task = new DataMaskingItem("mask people", job);
		repository.saveTask(null, task, null);
		// The task is both written to the tasks folder and registered, so reload can find it again
		// by its id.
		repository.addTask(task);

		// Reopen: read back from its file, shown in a tab of the main window.
		repository.reload();
		DataMaskingItem saved = (DataMaskingItem) repository.findById(task.getId());
		TabFolderManager folder = window.getTabFolder();
		TabItem tab = folder.createTab(folder.getConnectionInfo(), -1, false);
		DataMaskingTab opened = DataMaskingTab.create(folder.getConnectionInfo(), tab, connection, saved);
		tab.setControl(opened);
		folder.showTab(tab);

		MaskingMethod shown = opened.context.getEntries().get(0).getMapping();
		assertEquals(1, shown.getRuleCount());
		FieldMasking salary = shown.find("salary").orElseThrow().getRule(FieldType.NUMBER_INT).orElseThrow();
		// A fixed 50 percent subtraction: for _id 1, a salary of 2000 becomes 1000, which is the
		// 500 * (i + 1) checked below.
		salary.getConfiguration().getSubtractNumericValue().setSubtractFixedPercentage(50);
		shown.setTechnique(salary, MaskingType.SUBTRACT_PERCENTAGE);
		// Sending a Selection event straight to the button runs its listeners as a click would, so
		// the tab saves its current model.
		button(opened, "Save task").notifyListeners(SWT.Selection, null);

		// The second reload makes the check see what the tab wrote: two rules, email and the
		// salary rule just set.
		repository.reload();
		DataMaskingItem scheduled = (DataMaskingItem) repository.findById(task.getId());
		assertEquals(2, scheduled.getMaskingJob().getUnits().get(0).getMapping().getRuleCount());
		TaskSchedule schedule = new TaskSchedule();
		schedule.setMode(TaskSchedule.Mode.ONCE);
		// The start lies one second ahead, and the loop below polls up to 100 times at 100 ms,
		// about ten seconds, until the scheduler reports a result.
		schedule.setStart(LocalDateTime.now().plusSeconds(1));
		TaskScheduler.INSTANCE.schedule(scheduled, schedule);
		for (int i = 0; i < 100 && TaskScheduler.INSTANCE.getLastResult(scheduled) == null; i++) {
			Thread.sleep(100);
		}
		// The second argument prints the scheduler's result text if it does not start with
		// "Succeeded".
		assertTrue(TaskScheduler.INSTANCE.getLastResult(scheduled).startsWith("Succeeded"), TaskScheduler.INSTANCE.getLastResult(scheduled));

		for (Document copy : connection.getDatabase("hr").getCollection("people_masked").find()) {
			int i = copy.getInteger("_id");
			// SHOW_LAST_CHARS keeps ".com" and stars the rest: for _id 2, "person2@example" is 15
			// characters, so the value is 15 asterisks followed by ".com".
			assertEquals("*".repeat(("person" + i + "@example").length()) + ".com", copy.getString("email"));
			assertEquals(500 * (i + 1), copy.getInteger("salary"));
		}
		// The count is needed because the loop above passes without checking anything when the
		// collection is empty.
		assertEquals(4, connection.getDatabase("hr").getCollection("people_masked").countDocuments());
	}

	@Test
	void aNewJobTabHasTheUnitsMenuAndReportsItsRun() {
		// A concurrent list, since the report may be added from the thread that runs the unit and
		// is read here afterwards.
		List<Document> runs = new CopyOnWriteArrayList<>();
		TelemetryListener telemetry = (event, params) -> {
			if (event == TelemetryEvent.EXECUTED_DATA_MASKING) {
				runs.add(params);
			}
		};
		TelemetryReporter.INSTANCE.addListener(telemetry);
		// What Collection > Mask Collection/View opens past the licence check (ImportExportActions.openDataMaskingTab).
		TabFolderManager folder = window.getTabFolder();
		TabItem tab = folder.createTab(folder.getConnectionInfo());
		DataMaskingTab opened = DataMaskingTab.create(folder.getConnectionInfo(), tab, connection, List.of(new Pair<>("hr", "people")));
		tab.setControl(opened);
		folder.showTab(tab);
		try {
			Table table = opened.context.viewer.getTable();
			// The first row shows the unit number, the source, and the target, which is the source
			// name with "_masked" appended.
			assertEquals(List.of("1", "hr > people", "hr > people_masked"),
					List.of(table.getItem(0).getText(0), table.getItem(0).getText(1), table.getItem(0).getText(2)));
			DataMaskingUnit unit = opened.context.getEntries().get(0);
			MaskingMethod rules = unit.getMapping();
			rules.setTechnique(rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHOW_LAST_CHARS);
			// The menu's actions apply to the selected unit, so it is selected before any item is
			// chosen.
			opened.context.viewer.setSelection(new StructuredSelection(unit));

			Menu menu = table.getMenu();
			assertEquals(List.of("Add data masking units", "Edit selected unit", "Remove data masking unit", "Disable unit",
					"Run selected unit"), items(menu));
			select(menu, "Disable unit");
			assertFalse(unit.isIncluded());
			// The toggle's label follows the unit's state: after disabling, the same entry reads
			// "Enable unit" once the menu is shown again.
			assertEquals(List.of("Add data masking units", "Edit selected unit", "Remove data masking unit", "Enable unit",
					"Run selected unit"), items(menu));
			select(menu, "Enable unit");
			assertTrue(unit.isIncluded());

			String[] shown = new String[1];
			// Arms the dialog watcher before the click, so it is already polling when the run's
			// message dialog opens.
			closeDialog("Data Masking", shown);
			select(menu, "Run selected unit");
			// Waits until the timer callback has copied the dialog's text.
			pumpUntil(() -> shown[0] != null);
			assertEquals("4 document(s) copied with their fields masked.", shown[0]);
			assertEquals(1, runs.size());
			assertEquals(1, runs.get(0).get("units"));
			Document unitRun = runs.get(0).getList("details", Document.class).get(0);
			// The unit's report holds its id, one rule (email only) and the four documents copied.
			assertEquals(List.of(unit.getId().toString(), 1, 4),
					List.of(unitRun.get("unitID"), unitRun.get("rules"), unitRun.get("documents")));
		} finally {
			// Runs even if an assertion fails, so the shared reporter and window carry nothing of
			// this test into others.
			TelemetryReporter.INSTANCE.removeListener(telemetry);
			tab.dispose();
		}
	}

	/** The items of the menu as it is shown, without separators and mnemonics. */
	private static List<String> items(Menu menu) {
		// Sending SWT.Show first runs the menu's show listeners, so labels that depend on the
		// selection are current before they are read.
		menu.notifyListeners(SWT.Show, new Event());
		return Arrays.stream(menu.getItems()).filter(item -> (item.getStyle() & SWT.SEPARATOR) == 0)
				.map(item -> item.getText().replace("&", "")).toList();
	}

	/**
	 * Chooses the first item whose label, with "&" removed, matches the text exactly, and fails
	 * the test with an AssertionError if no item matches.
	 */
	private static void select(Menu menu, String text) {
		for (MenuItem item : menu.getItems()) {
			if (text.equals(item.getText().replace("&", ""))) {
				item.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	/** Closes the next message dialog with this title, keeping its message. */
	private static void closeDialog(String title, String[] message) {
		Display display = shell.getDisplay();
		// timerExec runs the check on the UI thread after 100 ms; if no shell has the title yet,
		// the call below schedules another check, so it keeps polling until one appears.
		display.timerExec(100, () -> {
			for (Shell open : display.getShells()) {
				if (title.equals(open.getText())) {
					// The text is read before close, because closing disposes the dialog's
					// widgets.
					message[0] = labels(open);
					open.close();
					return;
				}
			}
			closeDialog(title, message);
		});
	}

	/**
	 * Walks the widget tree depth first and joins every Label's text with no separator between
	 * them.
	 */
	private static String labels(Control control) {
		StringBuilder text = new StringBuilder();
		if (control instanceof Label label) {
			text.append(label.getText());
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				text.append(labels(child));
			}
		}
		return text.toString();
	}
}
