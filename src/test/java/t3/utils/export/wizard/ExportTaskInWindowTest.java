/*
 * Drives the main window through the Tasks tab to create export tasks, then checks what those
 * tasks produce. Each test registers its dialog handlers with onDialog before the action that
 * opens the dialogs. It then works on the ExportPanel that newExportTask leaves as the current
 * tab. The tests share one window, one temporary home folder and one lazily built Tasks tab. The
 * shop.orders document inserted at start is the data the source and Excel tests read, while the
 * stop test adds and drops its own large collection.
 */
package t3.utils.export.wizard;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.client.MongoCollection;

import app.utils.connman.MongoServerConnection;
import t3.model.DataItem;
import t3.model.ExportItem;
import t3.tasks.TaskRepository;
import t3.tasks.ui.NewTaskDialog;
import t3.tasks.ui.TaskSavedDialog;
import t3.tasks.ui.TasksTab;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.wizard.pages.dialog.ExportDialog;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * Export tasks started from the Tasks tab of the main window: New Task > Export goes through the
 * export dialog to an export tab with the chosen database as its source; saving that new task asks
 * for its name instead of replacing an earlier export task; a run stopped midway ends as stopped;
 * and its Excel export writes the values that have no cell type of their own (ObjectId, Decimal128)
 * as their shell JSON.
 */
class ExportTaskInWindowTest {

	/**
	 * Static so that one temporary folder serves as home for the whole class, matching the single
	 * window started in start().
	 */
	@TempDir
	static Path home;
	private static TasksTab tasks;
	private static MongoServerConnection connection;
	/**
	 * A fixed id, so the Excel test can compare the exact hex string written for it.
	 */
	private static final ObjectId ID = new ObjectId("0123456789abcdef01234567");

	@BeforeAll
	static void start() {
		// Opens the shared window on the temporary home; the returned connection is used to seed
		// and later inspect the data the exports read.
		connection = startWindow(home, true);
		// Stores one document with an ObjectId and a Decimal128, two values that have no Excel
		// cell type of their own.
		connection.getDatabase("shop").getCollection("orders").insertOne(
				new Document("_id", ID).append("item", "pen").append("price", new Decimal128(new BigDecimal("12.50"))));
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@AfterEach
	void end() {
		endTest();
	}

	@Test
	void newTaskExportOpensTheExportTabWithTheChosenSource() {
		ExportPanel panel = newExportTask();

		List<SourceSpec> sources = panel.toSpec().getSources();
		assertEquals(1, sources.size());
		assertEquals(SourceSpec.Kind.DATABASE, sources.get(0).getKind());
		assertEquals(local.getId(), sources.get(0).getConnectionId());
		assertEquals("shop", sources.get(0).getDatabase());
	}

	@Test
	void savingANewExportAsksForItsNameAndKeepsTheEarlierExport() throws Exception {
		ExportItem earlier = new ExportItem("Export", new ExportSpec().addSource(SourceSpec.collection(local.getId(), "shop", "orders"))
				.setFormat(ExportFormat.JSON).setTarget(ContainerTarget.folder(home.toString())));
		// Stores an export task named "Export" first, so saving the new task must not replace it.
		TaskRepository.getInstance().saveTask(null, earlier, null);
		TaskRepository.getInstance().addTask(earlier);
		ExportPanel panel = newExportTask();
		// The export writes into the temporary home instead of a default location.
		textAfter(panel, "Path:").setText(home.toString());

		// Save task (behind the Tasks licence feature): the name dialog, then the saved notice.
		onDialog(s -> s.getText().equals("Save Task As"), s -> {
			find(s, Text.class).setText("shop export");
			press(s, "OK");
		});
		onDialog(s -> s.getData() instanceof TaskSavedDialog, s -> press(s, "Close"));
		// Both dialog handlers above are queued before save runs, because save opens them and
		// waits on them.
		assertTrue(panel.getController().save(true));

		// Looks the earlier task up by its id, so a save that overwrote it would fail here.
		assertNotNull(TaskRepository.getInstance().findById(earlier.getId()), "the earlier export is kept");
		List<String> names = TaskRepository.getInstance().getTasks().stream().map(DataItem::getName).toList();
		assertTrue(names.contains("shop export"), names::toString);
	}

	@Test
	void anExportStoppedWhileItRunsEndsAsStoppedAndNotAsFinished() throws Exception {
		MongoCollection<Document> big = connection.getDatabase("shop").getCollection("big");
		// 200,000 documents make the export run long enough to be stopped while it is still
		// writing.
		big.insertMany(IntStream.range(0, 200_000).mapToObj(i -> new Document("_id", i).append("text", "row " + i)).toList());
		try {
			ExportPanel panel = newExportTask();
			Path folder = Files.createDirectories(home.resolve("stopped"));
			textAfter(panel, "Path:").setText(folder.toString());
			List<String> errors = new ArrayList<>();
			// Records and closes every dialog the run shows, so the test never blocks on one and
			// can read its title and styled text.
			onDialog(s -> true, s -> {
				errors.add(s.getText() + ": " + findAll(s, StyledText.class).stream().map(StyledText::getText).toList());
				s.close();
			});
			panel.getController().run();
			Path out = folder.resolve("shop.big.json");
			// Waits until the output file has content, so the stop comes after the export has
			// begun writing.
			waitFor(() -> out.toFile().length() > 0);
			// The tab's Stop.
			panel.getController().stopTask();
			// Ends the wait on either outcome: a Finished label means the stop was not honoured,
			// and a dialog holds the reported state.
			waitFor(() -> labels(panel).contains("Finished") || !errors.isEmpty());

			// The stopped run must report itself through a dialog that mentions Stopped.
			assertTrue(errors.toString().contains("Stopped"), errors::toString);
		} finally {
			// Dropped in finally so the large collection does not reach later tests, even when an
			// assertion fails.
			big.drop();
		}
	}

	@Test
	void anExcelExportWritesObjectIdsAndDecimalsAsShellJson() throws Exception {
		ExportPanel panel = newExportTask();
		// The format combo is the one whose items include the Excel label; any other combo on the
		// panel is skipped.
		Combo format = findAll(panel, Combo.class).stream()
				.filter(c -> Arrays.asList(c.getItems()).contains(ExportFormat.EXCEL.getLabel())).findFirst().orElseThrow();
		// Selecting by ordinal only hits Excel when the combo lists the formats in enum order.
		format.select(ExportFormat.EXCEL.ordinal());
		// SWT's select does not fire Selection, so the event is sent by hand to let the panel
		// react to the new format.
		format.notifyListeners(SWT.Selection, new Event());
		Path folder = Files.createDirectories(home.resolve("excel"));
		textAfter(panel, "Path:").setText(folder.toString());

		List<String> errors = new ArrayList<>();
		onDialog(s -> true, s -> {
			errors.add(s.getText() + ": " + labels(s));
			s.close();
		});
		panel.getController().run();
		waitFor(() -> labels(panel).contains("Finished") || !errors.isEmpty());

		// An empty list means the run finished without showing any dialog.
		assertEquals(List.of(), errors);
		// The workbook is named database.collection, here shop.orders.xlsx.
		try (InputStream in = Files.newInputStream(folder.resolve("shop.orders.xlsx")); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			List<String> header = cells(sheet.getRow(0));
			List<String> row = cells(sheet.getRow(1));
			// Columns are found by header name, so the test does not depend on column order.
			assertEquals("ObjectId(\"0123456789abcdef01234567\")", row.get(header.indexOf("_id")));
			assertEquals("NumberDecimal(\"12.50\")", row.get(header.indexOf("price")));
			assertEquals("pen", row.get(header.indexOf("item")));
		}
	}

	/**
	 * New Task in the Tasks tab (as File > Tasks opens it behind its licence check): Export in the
	 * new task dialog, then the connection "local" and the database "shop" in the export dialog.
	 */
	private static ExportPanel newExportTask() {
		// The Tasks tab is built only once per class and reused by every later call.
		if (tasks == null) {
			DTabFolder folder = window.getTabFolder().getActiveFolder();
			TabItem tab = folder.getManager().createTab(folder, false);
			tab.setText("Tasks");
			tasks = TasksTab.create(folder);
			tab.setControl(tasks);
			folder.getManager().showTab(tab);
		}
		// Both dialog handlers are registered before the New task item is selected below, because
		// selecting it opens these dialogs in order.
		onDialog(s -> s.getData() instanceof NewTaskDialog, s -> {
			Button export = findAll(s, Button.class).stream().filter(b -> b.getText().equals("Export")).findFirst().orElseThrow();
			export.setSelection(true);
			export.notifyListeners(SWT.Selection, new Event());
			press(s, "OK");
		});
		onDialog(s -> s.getData() instanceof ExportDialog, s -> {
			Combo connection = find(s, Combo.class);
			// Picks the connection named "local" by its position in the combo's item list.
			connection.select(Arrays.asList(connection.getItems()).indexOf("local"));
			find(s, Text.class).setText("shop");
			press(s, "Configure");
		});
		ToolItem newTask = findAll(tasks, ToolBar.class).stream().flatMap(b -> Arrays.stream(b.getItems()))
				.filter(i -> i.getText().equals("New task")).findFirst().orElseThrow();
		newTask.notifyListeners(SWT.Selection, new Event());
		// The export tab must be the current tab content once the dialogs close; assertInstanceOf
		// also returns it typed.
		return assertInstanceOf(ExportPanel.class, window.getTabFolder().getCurrentContent());
	}

	/**
	 * The row's cells as strings, in the order POI iterates them.
	 */
	private static List<String> cells(Row row) {
		List<String> cells = new ArrayList<>();
		row.forEach(c -> cells.add(c.toString()));
		return cells;
	}

	/** The text beside the label. */
	private static Text textAfter(Composite parent, String label) {
		// The first label whose text matches exactly wins.
		for (Label candidate : findAll(parent, Label.class)) {
			if (candidate.getText().equals(label)) {
				List<Control> siblings = Arrays.asList(candidate.getParent().getChildren());
				// Takes the control that follows the label among its parent's children, on the
				// assumption that it is the matching Text; any other control type throws
				// ClassCastException.
				return (Text) siblings.get(siblings.indexOf(candidate) + 1);
			}
		}
		// Reached only when no label has that text, which fails the test.
		throw new AssertionError("no " + label);
	}

	private static void press(Composite parent, String text) {
		// Removes "&" mnemonic markers so that a label such as "&OK" matches "OK"; a missing
		// button throws from orElseThrow.
		findAll(parent, Button.class).stream().filter(b -> b.getText().replace("&", "").equals(text)).findFirst().orElseThrow()
				.notifyListeners(SWT.Selection, new Event());
	}

	private static String labels(Composite parent) {
		// All label texts of the composite joined by spaces, so callers can search the result for
		// a word such as Finished.
		return String.join(" ", findAll(parent, Label.class).stream().map(Label::getText).toList());
	}
}
