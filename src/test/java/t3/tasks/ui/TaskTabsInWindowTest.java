package t3.tasks.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppWindow;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.mongodb.app.MongoApp;
import t3.model.ExportItem;
import t3.tasks.TaskRepository;
import t3.utils.connman.model.ServerEntry;
import t3.utils.export.ContainerTarget;
import t3.utils.export.ExportFormat;
import t3.utils.export.run.ExportSpec;
import t3.utils.export.run.SourceSpec;
import t3.utils.export.wizard.ExportPanel;
import t3.utils.export.wizard.JsonImportPanel;
import t3.utils.swt.tabs.TabContent;

/**
 * Task editors in the main window: a saved task opened from the task list comes up in its editor
 * tab and runs from there; a new task of a type opens its empty editor.
 */
class TaskTabsInWindowTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static Display display;
	private static Shell shell;
	private static AppWindow window;
	private static UUID connectionId;

	@BeforeAll
	static void start() throws Exception {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		ConnectionSettings local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", mongo.bind().getPort()));
		ConnectionManager2.getInstance().add(local);
		connectionId = local.getId();

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 900);
		window = AppWindow.create(shell);
		window.setMongoApp(new MongoApp(window));
		shell.open();
		window.getMongoApp().openConnection(connectionId, true).getDatabase("shop").getCollection("orders")
				.insertMany(List.of(new Document("_id", 1), new Document("_id", 2)));
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		ConnectionManager2.getInstance().disconnectAll();
		mongo.shutdownNow();
	}

	@Test
	void aSavedTaskOpensInItsTabAndRunsFromThere() throws Exception {
		Path out = home.resolve("orders.json");
		ExportItem task = new ExportItem("orders to json", new ExportSpec()
				.addSource(SourceSpec.collection(connectionId, "shop", "orders"))
				.setFormat(ExportFormat.JSON).setTarget(ContainerTarget.file(out.toString())));
		TaskRepository.getInstance().saveTask(null, task, null);
		TaskRepository.getInstance().addTask(task);

		task.run(window.getTabFolder());
		TabContent content = window.getTabFolder().getCurrentContent();
		ExportPanel panel = assertInstanceOf(ExportPanel.class, content);
		assertEquals("orders to json", panel.getController().getTaskName());
		assertEquals(ExportFormat.JSON, panel.toSpec().getFormat());

		panel.getController().run();
		long end = System.currentTimeMillis() + 20_000;
		while ((panel.isRunning() || !Files.exists(out)) && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertTrue(Files.exists(out), "the export ran from the tab");
		assertEquals(2, Files.readString(out).split("\"_id\"", -1).length - 1);
	}

	@Test
	void aNewTaskOpensItsEmptyEditor() {
		JsonImportPanel opened = assertInstanceOf(JsonImportPanel.class, TaskTabs.open(TaskType.JSON_IMPORT, connectionId, "shop", "in"));
		assertEquals(opened, window.getTabFolder().getCurrentContent());
		assertEquals(TaskType.JSON_IMPORT, opened.getController().getTaskModel());
	}
}
