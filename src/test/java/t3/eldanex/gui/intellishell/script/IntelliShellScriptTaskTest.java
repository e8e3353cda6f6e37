package t3.eldanex.gui.intellishell.script;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.eldanex.gui.model.ScriptJobUnit;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.utils.export.source.DatabaseExportSource;
import t3.utils.settings.SessionSettings;
import t3.utils.swt.tabs.ConnectionInfo2;
import t3.utils.swt.tabs.TabItem;

/**
 * The IntelliShell Script task tab: a unit on a database is edited in the IntelliShell embedded in
 * the unit's panel, and gets its default target file.
 */
class IntelliShellScriptTaskTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		startServer(home);
		// The welcome tab was seen: the window starts with its tabs as they are.
		SessionSettings.getInstance().setWelcomeSeen(true);
		openWindow();
		flush();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void theUnitScriptIsEditedInTheEmbeddedShell() {
		ConnectionInfo2 folder = window.getTabFolder().getActiveFolder();
		TabItem tab = folder.getManager().addNewTab(folder);
		UnitsView view = UnitsView.create(folder, tab);
		tab.setControl(view);
		view.addSource(new DatabaseExportSource(local.getId(), "shop"));
		view.selectPage(1);

		ActivatableWidget embedded = view.getQueryTab();
		assertNotNull(embedded, "the unit's panel holds an IntelliShell");
		ScriptJobUnit unit = (ScriptJobUnit) view.getJob().getUnits().get(0);
		assertEquals("local-shop-1.txt", Paths.get(unit.getTarget().describe()).getFileName().toString());

		embedded.getScriptEditors().get(0).setScript("db.getCollection(\"orders\").find({})");
		assertEquals("db.getCollection(\"orders\").find({})", unit.getScript());
		assertTrue(view.isModified());
		tab.dispose();
	}
}
