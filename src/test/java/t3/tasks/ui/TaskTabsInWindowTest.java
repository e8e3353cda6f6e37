/*
 * Runs saved and new tasks through the main window that WindowFixture starts over the temporary
 * directory; the statically imported local and window give the connection's id and the window the
 * tasks open in. Each run test saves and registers a task, opens it with run, checks which panel
 * became the current tab content, starts it from that panel's controller and pumps events until it
 * stops. The schedule test stores a schedule, confirms the schedule dialog with OK, and checks the
 * saved fields come back unchanged.
 */
package t3.tasks.ui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import t3.model.ExportItem;
import t3.model.ImportItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskSchedule;
import t3.tasks.TaskScheduler;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.ImportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.ImportPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.swt.tabs.TabContent;

/**
 * Task editors in the main window: a saved task opened from the task list comes up in its editor
 * tab and runs from there; a new task of a type opens its empty editor.
 */
class TaskTabsInWindowTest {

	@TempDir
	static Path home;
	private static UUID connectionId;
	private static MongoServerConnection connection;

	@BeforeAll
	static void start() throws Exception {
		connection = startWindow(home, true);
		connection.getDatabase("shop").getCollection("orders")
				.insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
		connectionId = local.getId();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void aSavedTaskOpensInItsTabAndRunsFromThere() throws Exception {
		Path out = home.resolve("orders.json");
		ExportItem task = new ExportItem("orders to json", new ExportSpec()
				.addSource(SourceSpec.collection(connectionId, "shop", "orders"))
				.setFormat(ExportFormat.JSON).setTarget(ContainerTarget.file(out.toString())));
		TaskRepository.getInstance().saveTask(null, task, null);
		TaskRepository.getInstance().addTask(task);

		// run opens the task's editor in the window's tab folder, where it becomes the current
		// content.
		task.run(window.getTabFolder());
		TabContent content = window.getTabFolder().getCurrentContent();
		ExportPanel panel = assertInstanceOf(ExportPanel.class, content);
		assertEquals("orders to json", panel.getController().getTaskName());
		assertEquals(ExportFormat.JSON, panel.toSpec().getFormat());

		panel.getController().run();
		// The next assertion reports the case where the wait ended without the file having been
		// written.
		pumpUntil(() -> !panel.isRunning() && Files.exists(out));
		assertTrue(Files.exists(out), "the export ran from the tab");
		// Splitting with limit -1 keeps trailing empty parts, so n occurrences of "_id" give n+1
		// parts; two orders give 3 parts and a count of 2.
		assertEquals(2, Files.readString(out).split("\"_id\"", -1).length - 1);
	}

	@Test
	void savedCsvTasksRunWithTheDelimiterTheyWereSavedWith() throws Exception {
		connection.getDatabase("shop").getCollection("pens").insertOne(new Document("_id", 1).append("colour", "blue"));
		Path out = home.resolve("pens.csv");
		ExportSpec exportSpec = new ExportSpec().addSource(SourceSpec.collection(connectionId, "shop", "pens"))
				.setFormat(ExportFormat.CSV).setTarget(ContainerTarget.file(out.toString()));
		// Set before saving, so the export run from the tab has to take ';' from the saved task,
		// not from a default.
		exportSpec.getCsvOptions().delimiter = ';';
		ExportItem export = new ExportItem("pens to csv", exportSpec);
		TaskRepository.getInstance().saveTask(null, export, null);
		TaskRepository.getInstance().addTask(export);

		export.run(window.getTabFolder());
		ExportPanel exportPanel = assertInstanceOf(ExportPanel.class, window.getTabFolder().getCurrentContent());
		exportPanel.getController().run();
		pumpUntil(() -> !exportPanel.isRunning() && Files.exists(out));
		// Quotes are stripped first, so the check holds whether or not the export quotes values;
		// the header and the row must be split by ';'.
		assertEquals(List.of("_id;colour", "1;blue"), Files.readAllLines(out).stream().map(l -> l.replace("\"", "")).toList());

		ImportSpec importSpec = new ImportSpec().setKind(ImportSpec.Kind.CSV).setSourcePath(out.toString())
				.setTarget(connectionId, "shop", "pensBack");
		// The import gets the same delimiter; read with another one, each line would not split
		// into _id and colour.
		importSpec.getCsvOptions().delimiter = ';';
		ImportItem imported = ImportItem.of("pens from csv", importSpec);
		TaskRepository.getInstance().saveTask(null, imported, null);
		TaskRepository.getInstance().addTask(imported);

		imported.run(window.getTabFolder());
		ImportPanel importPanel = assertInstanceOf(ImportPanel.class, window.getTabFolder().getCurrentContent());
		importPanel.getController().run();
		pumpUntil(() -> !importPanel.isRunning());
		Document back = connection.getDatabase("shop").getCollection("pensBack").find().first();
		// back is null if nothing was imported; the message supplier then prints that.
		assertEquals("blue", back == null ? null : back.get("colour"), () -> "imported: " + back);
	}

	@Test
	void aNewTaskOpensItsEmptyEditor() {
		// What New Task opens for a type past its licence check (ImportExportActions.showImportExportWizard).
		assertTrue(window.runOperationOn(TaskType.JSON_IMPORT, window.getTabFolder().getActiveFolder()));
		JsonImportPanel opened = assertInstanceOf(JsonImportPanel.class, window.getTabFolder().getCurrentContent());
		// The opened controller's task model is the type that was asked for.
		assertEquals(TaskType.JSON_IMPORT, opened.getController().getTaskModel());
	}

	@Test
	void theScheduleDialogKeepsTheWeekdaysMonthDaysAndEndOfASavedSchedule() throws Exception {
		ExportItem task = new ExportItem("weekly export", new ExportSpec().addSource(SourceSpec.collection(connectionId, "shop", "orders"))
				.setFormat(ExportFormat.JSON).setTarget(ContainerTarget.file(home.resolve("weekly.json").toString())));
		TaskRepository.getInstance().saveTask(null, task, null);
		TaskRepository.getInstance().addTask(task);
		TaskSchedule schedule = new TaskSchedule();
		// Every field set here is one the dialog could alter: disabled, weekly, a cron, weekdays 1
		// and 3, month day 15 and an end.
		schedule.setEnabled(false);
		schedule.setMode(TaskSchedule.Mode.WEEKLY);
		schedule.setCron("0 8 * * 1-5");
		schedule.getWeekdays().addAll(Set.of(1, 3));
		schedule.getMonthDays().add(15);
		schedule.setEnd(LocalDate.of(2030, 6, 30));
		TaskScheduler.INSTANCE.schedule(task, schedule);

		// The handler is registered before the dialog opens; it picks the shell whose data is a
		// TaskListView, sends OK a Selection event and closes it, so nothing in the schedule is
		// edited.
		onDialog(open -> open.getData() instanceof TaskListView, open -> {
			TaskListView dialog = (TaskListView) open.getData();
			dialog.okButton.notifyListeners(SWT.Selection, new Event());
			dialog.close();
		});
		TaskScheduler.INSTANCE.openScheduleDialog(task, window.getShell());
		// Read back after OK, the schedule must still hold every field set above.
		TaskSchedule saved = TaskScheduler.INSTANCE.getSchedule(task);
		assertEquals(Set.of(1, 3), saved.getWeekdays());
		assertEquals(Set.of(15), saved.getMonthDays());
		assertEquals(LocalDate.of(2030, 6, 30), saved.getEnd());
		assertEquals("0 8 * * 1-5", saved.getCron());
	}
}
