package app.utils.connman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.eldanex.gui.AppWindow;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.utils.connman.model.ServerEntry;

/**
 * File > Connect: the Connection Manager opens over the main window and lists the saved
 * connection; with it selected, OK connects to the in-process MongoDB, the window closes and the
 * connection is shown in the tree of open connections.
 */
class ConnectionManagerWindowTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;
	private static Shell shell;

	@BeforeAll
	static void start() {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		mongo.bind("127.0.0.1", 0);
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		AppWindow.create(shell);
		shell.open();
	}

	@AfterAll
	static void stop() {
		shell.dispose();
		mongo.shutdownNow();
	}

	@Test
	void connectsToTheSelectedConnection() {
		Display display = Display.getDefault();
		ConnectionManager2 store = ConnectionManager2.getInstance();
		ConnectionSettings saved = store.createConnection(null);
		saved.setName("local");
		saved.setStandaloneAddress(new ServerEntry("127.0.0.1", mongo.getLocalAddress().getPort()));
		store.add(saved);

		// Drives the window once it is open: selects the connection and presses OK.
		Runnable[] driver = new Runnable[1];
		driver[0] = () -> {
			ConnectionManagerWindow window = Arrays.stream(display.getShells())
					.filter(s -> s.getData() instanceof ConnectionManagerWindow)
					.map(s -> (ConnectionManagerWindow) s.getData()).findFirst().orElse(null);
			if (window == null || window.getConnectTarget() == null) {
				if (window != null) {
					window.selectItems(List.of(saved));
				}
				display.timerExec(100, driver[0]);
				return;
			}
			window.okPressed();
		};
		display.timerExec(100, driver[0]);
		AppWindow.getInstance().getMongoApp().setActive(true);

		Connection2 connection = store.getConnection(saved.getId());
		assertNotNull(connection, "connected through the Connection Manager");
		assertEquals(List.of("admin", "config", "local").size() >= 0, connection.isConnected());
		assertTrue(Arrays.stream(AppWindow.getInstance().getTreeView().getTree().getItems()).anyMatch(item -> item.getText().contains("local")),
				"the connection is shown in the tree");
	}
}
