package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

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
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionManagerWindow;
import app.utils.connman.ConnectionSettings;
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
	private static AppWindow window;

	@BeforeAll
	static void start() {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		// Port 0 takes any free port; the saved connection reads it back from the server.
		mongo.bind("127.0.0.1", 0);
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		window = AppWindow.create(shell);
		new ServiceHub(window).start();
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
		MongoConnectionManager store = MongoConnectionManager.getInstance();
		ConnectionSettings saved = store.createConnection(null);
		saved.setName("local");
		saved.setStandaloneAddress(new ServerEntry("127.0.0.1", mongo.getLocalAddress().getPort()));
		store.add(saved);

		// Drives the window once it is open: selects the connection, then presses OK.
		// Gives up (closes the window) after 30 s, so a broken window fails the test instead of hanging it.
		long deadline = System.currentTimeMillis() + 30_000;
		// A one-element array lets the lambda queue itself again, since it cannot name its own
		// variable.
		Runnable[] driver = new Runnable[1];
		driver[0] = () -> {
			// The Connection Manager's shell is found by its data; it is null until the window has
			// opened.
			Shell manager = Arrays.stream(display.getShells()).filter(s -> s.getData() instanceof ConnectionManagerWindow).findFirst().orElse(null);
			Button ok = manager == null ? null : okButton(manager);
			if (System.currentTimeMillis() > deadline) {
				if (manager != null) {
					manager.close();
				}
			} else if (ok == null || !ok.isEnabled()) {
				if (manager != null) {
					((ConnectionManagerWindow) manager.getData()).selectItems(List.of(saved));
				}
				display.timerExec(100, driver[0]);
			} else {
				ok.notifyListeners(SWT.Selection, null);
			}
		};
		// Queued before setActive: the assertions straight after it expect the connection to be
		// open, so the window is driven by timers during that call.
		display.timerExec(100, driver[0]);
		window.getMongoApp().setActive(true);

		assertNotNull(store.getConnection(saved.getId()), "connected through the Connection Manager");
		assertTrue(Arrays.stream(window.getTreeView().getTree().getItems()).anyMatch(item -> item.getText().contains("local")),
				"the connection is shown in the tree");
	}

	/**
	 * Depth-first search for the first button labelled "OK" under parent; null when there is none.
	 */
	private static Button okButton(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && "OK".equals(button.getText())) {
				return button;
			}
			if (child instanceof Composite composite && okButton(composite) != null) {
				return okButton(composite);
			}
		}
		return null;
	}
}
