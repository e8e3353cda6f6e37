package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppWindow;
import app.utils.connman.Connection2;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionSettings;
import app.utils.hex.JsonDocumentReader;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.mongodb.app.MongoApp;
import t3.model.DataMaskingItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskSchedule;
import t3.tasks.TaskScheduler;
import t3.utils.connman.model.ServerEntry;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.FieldType;
import t3.utils.swt.tabs.ConnectionManager;
import t3.utils.swt.tabs.TabItem;

/**
 * A data masking task saved to the tasks folder, reopened in its tab in the main window (past the
 * licence check of the tab opener), changed and saved from the tab, then run by the scheduler:
 * the target collection gets the rules saved from the tab.
 */
class DataMaskingTaskTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static Shell shell;
	private static AppWindow window;
	private static Connection2 connection;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		ConnectionSettings local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", mongo.bind().getPort()));
		local.setServerSelectionTimeoutMs(3000);
		ConnectionManager2.getInstance().add(local);

		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 900);
		window = AppWindow.create(shell);
		window.setMongoApp(new MongoApp(window));
		shell.open();
		connection = window.getMongoApp().openConnection(local.getId(), false);
		List<Document> people = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			people.add(new Document("_id", i).append("email", "person" + i + "@example.com").append("salary", 1000 * (i + 1)));
		}
		connection.getDatabase("hr").getCollection("people").insertMany(people);
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		ConnectionManager2.getInstance().disconnectAll();
		mongo.shutdownNow();
	}

	@Test
	void aSavedTaskReopensInItsTabAndRunsOnItsSchedule() throws Exception {
		MaskingJob job = MaskingJob.create(connection, List.of(new Pair<>("hr", "people")));
		List<DocumentAttribute> sample = new ArrayList<>();
		for (Document document : connection.getDatabase("hr").getCollection("people").find()) {
			sample.add(JsonDocumentReader.readDocument(document));
		}
		MaskingMethod rules = MaskingMethod.detect(sample);
		rules.setTechnique(rules.find("email").orElseThrow().getRule(FieldType.STRING).orElseThrow(), MaskingType.SHOW_LAST_CHARS);
		job.getUnits().get(0).setMapping(rules);
		TaskRepository repository = TaskRepository.getInstance();
		DataMaskingItem task = new DataMaskingItem("mask people", job);
		repository.saveTask(null, task, null);
		repository.addTask(task);

		// Reopen: read back from its file, shown in a tab of the main window.
		repository.reload();
		DataMaskingItem saved = (DataMaskingItem) repository.findById(task.getId());
		ConnectionManager folder = window.getTabFolder();
		TabItem tab = folder.createTab(folder.getConnectionInfo(), -1, false);
		DataMaskingTab opened = DataMaskingTab.create(folder.getConnectionInfo(), tab, connection, saved);
		tab.setControl(opened);
		folder.showTab(tab);

		MaskingMethod shown = opened.context.getEntries().get(0).getMapping();
		assertEquals(1, shown.getRuleCount());
		FieldMasking salary = shown.find("salary").orElseThrow().getRule(FieldType.NUMBER_INT).orElseThrow();
		salary.getConfiguration().getSubtractNumericValue().setSubtractFixedPercentage(50);
		shown.setTechnique(salary, MaskingType.SUBTRACT_PERCENTAGE);
		button(opened, "Save task").notifyListeners(SWT.Selection, null);

		repository.reload();
		DataMaskingItem scheduled = (DataMaskingItem) repository.findById(task.getId());
		assertEquals(2, scheduled.getMaskingJob().getUnits().get(0).getMapping().getRuleCount());
		TaskSchedule schedule = new TaskSchedule();
		schedule.setMode(TaskSchedule.Mode.ONCE);
		schedule.setStart(LocalDateTime.now().plusSeconds(1));
		TaskScheduler.INSTANCE.schedule(scheduled, schedule);
		for (int i = 0; i < 100 && TaskScheduler.INSTANCE.getLastResult(scheduled) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(TaskScheduler.INSTANCE.getLastResult(scheduled).startsWith("Succeeded"), TaskScheduler.INSTANCE.getLastResult(scheduled));

		for (Document copy : connection.getDatabase("hr").getCollection("people_masked").find()) {
			int i = copy.getInteger("_id");
			assertEquals("*".repeat(("person" + i + "@example").length()) + ".com", copy.getString("email"));
			assertEquals(500 * (i + 1), copy.getInteger("salary"));
		}
		assertEquals(4, connection.getDatabase("hr").getCollection("people_masked").countDocuments());
	}

	private static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && text.equals(button.getText())) {
				return button;
			}
			if (child instanceof Composite composite) {
				Button found = button(composite, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
