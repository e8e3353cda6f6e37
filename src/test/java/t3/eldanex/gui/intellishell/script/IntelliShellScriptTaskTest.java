package t3.eldanex.gui.intellishell.script;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.bson.Document;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import t3.eldanex.gui.model.ScriptJobUnit;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.model.DataItem;
import t3.tasks.TaskRepository;
import t3.tasks.TaskResult;
import t3.tasks.TaskService;
import t3.tasks.ui.TaskType;
import t3.utils.export.run.Connections;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabItem;

/**
 * The IntelliShell Script task tab: a unit on a database is edited in the IntelliShell embedded in
 * the unit's panel, and gets its default target file; the task is saved to the tasks list and runs
 * from its tab and from the list, writing each unit's output to its target file.
 */
class IntelliShellScriptTaskTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		startServer(home);
		openWindowWelcomeSeen();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void theUnitScriptIsEditedInTheEmbeddedShell() {
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		UnitsView view = UnitsView.create(folder, tab);
		tab.setControl(view);
		view.addSource(new DatabaseExportSource(local.getId(), "shop"));
		// The embedded IntelliShell is looked up only after page 1 has been selected.
		view.selectPage(1);

		ActivatableWidget embedded = view.getQueryTab();
		assertNotNull(embedded, "the unit's panel holds an IntelliShell");
		ScriptJobUnit unit = (ScriptJobUnit) view.getJob().getUnits().get(0);
		// Only the file name is compared, because the folder depends on the temporary home. The
		// default name is built from the source and the unit number, here local-shop-1.txt.
		assertEquals("local-shop-1.txt", Paths.get(unit.getTarget().describe()).getFileName().toString());

		embedded.getScriptEditors().get(0).setScript("db.getCollection(\"orders\").find({})");
		// Text set in the embedded editor is written through to the unit's script and marks the
		// view modified.
		assertEquals("db.getCollection(\"orders\").find({})", unit.getScript());
		assertTrue(view.isModified());
		tab.dispose();
	}

	@Test
	void theTaskIsSavedAndRunsFromItsTabAndFromTheList() throws Exception {
		// Without a runnable mongosh, the test is skipped rather than failed.
		assumeTrue(Files.isExecutable(AppPaths.getBundledMongoshPath()),
				"mongosh is not installed in " + AppPaths.getBundledMongoshPath() + " (see the README)");
		// The filter qty > 2 keeps pen (qty 5) and drops ink (qty 1), so the output must name one
		// and not the other.
		Connections.open(local.getId()).getDatabase("shop").getCollection("orders").insertMany(List.of(
				new Document("_id", 1).append("item", "pen").append("qty", 5),
				new Document("_id", 2).append("item", "ink").append("qty", 1)));
		DTabFolder folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		UnitsView view = UnitsView.create(folder, tab);
		tab.setControl(view);
		view.addSource(new DatabaseExportSource(local.getId(), "shop"));
		view.selectPage(1);
		view.getQueryTab().getScriptEditors().get(0).setScript("db.orders.find({ qty: { $gt: 2 } }).toArray()");
		Path target = Paths.get(((ScriptJobUnit) view.getJob().getUnits().get(0)).getTarget().describe());

		// Saved to the tasks list, and read back from its file.
		assertNotNull(view.getController().saveAs(false, false, "orders script"));
		// Reloading makes findTask read the task back from its saved file, not from what is still
		// in memory.
		TaskRepository.getInstance().reload();
		DataItem saved = TaskRepository.getInstance().findTask(null, "orders script", TaskType.INTELLISHELL_SCRIPT, null);
		assertNotNull(saved);

		// Run from the tab: the unit's script runs in mongosh and its output goes to the target file.
		view.getController().run();
		// The file can appear before the run ends, so the test also waits for the view to stop
		// running before reading it.
		waitFor(() -> Files.exists(target) && !view.isRunning());
		String output = Files.readString(target);
		assertTrue(output.contains("pen") && !output.contains("ink"), output);

		// Run from the list (and so on a schedule).
		Files.delete(target);
		// The target is read as soon as run() returns, so the run from the list has finished by
		// then.
		TaskResult result = TaskService.run(saved);
		assertTrue(result.isSuccess(), result.getMessage());
		assertTrue(Files.readString(target).contains("pen"));
		tab.dispose();
	}
}
