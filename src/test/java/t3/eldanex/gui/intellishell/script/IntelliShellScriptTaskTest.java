package t3.eldanex.gui.intellishell.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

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
import t3.eldanex.gui.model.ScriptJobUnit;
import t3.eldanex.gui.querybuilder.ActivatableWidget;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.connman.model.ServerEntry;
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
	private static MongoServer mongo;
	private static Display display;
	private static Shell shell;
	private static AppWindow window;
	private static ConnectionSettings local;

	@BeforeAll
	static void start() {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		int port = mongo.bind().getPort();
		local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", port));
		local.setServerSelectionTimeoutMs(3000);
		ConnectionManager2.getInstance().add(local);

		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 900);
		// The welcome tab was seen: the window starts with its tabs as they are.
		SessionSettings.getInstance().setWelcomeSeen(true);
		window = AppWindow.create(shell);
		window.setMongoApp(new MongoApp(window));
		shell.open();
		while (display.readAndDispatch()) {
		}
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		mongo.shutdownNow();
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
