package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.Connection2;
import app.utils.connman.ConnectionManager2;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.connman.model.ServerEntry;

/**
 * The main window as the window tests start it: user.home in the test's folder, a MongoDB in this
 * process with the saved connection "local" to it, and the window with its model and its tree of
 * open connections, as the program's start gives them; the loop that runs the window's events until
 * a condition holds; and the tear-down. Each test class runs in a JVM of its own, so one set of
 * static fields serves it.
 */
public final class WindowFixture {

	public static MongoServer mongo;
	public static ConnectionSettings local;
	public static Display display;
	public static Shell shell;
	public static AppWindow window;

	private WindowFixture() {
	}

	/** user.home in the folder, a MongoDB in this process and the saved connection "local" to it. */
	public static ConnectionSettings startServer(Path home) {
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		local = new ConnectionSettings();
		local.setName("local");
		local.setStandaloneAddress(new ServerEntry("localhost", mongo.bind().getPort()));
		local.setServerSelectionTimeoutMs(3000);
		ConnectionManager2.getInstance().add(local);
		return local;
	}

	/** The main window, open, with its model and the open connections in its tree. */
	public static AppWindow openWindow() {
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(1200, 900);
		window = AppWindow.create(shell);
		window.setMongoApp(new MongoApp(window));
		window.setTreeInput(window.getMongoApp().getConnections());
		shell.open();
		return window;
	}

	/** Opens the connection "local" in the window, shown in its tree when asked. */
	public static Connection2 connect(boolean showInTree) {
		return window.getMongoApp().openConnection(local.getId(), showInTree);
	}

	/** The server, the window and the connection "local" opened in it. */
	public static Connection2 startWindow(Path home, boolean showInTree) {
		startServer(home);
		openWindow();
		return connect(showInTree);
	}

	/** Closes the window and the connections it opened, and stops the server. */
	public static void stopWindow() {
		shell.dispose();
		ConnectionManager2.getInstance().disconnectAll();
		if (mongo != null) {
			mongo.shutdownNow();
		}
	}

	/** Runs the window's events until the condition holds or 30 s are up; whether it holds. */
	public static boolean pumpUntil(BooleanSupplier condition) {
		return pumpUntil(condition, 30_000);
	}

	/** The same with a time limit of its own, in milliseconds. */
	public static boolean pumpUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				// wakes up now and then for conditions that background threads change
				display.timerExec(50, () -> {
				});
				display.sleep();
			}
		}
		return condition.getAsBoolean();
	}

	/** Fails when the condition does not hold within 30 s. */
	public static void waitFor(BooleanSupplier condition) {
		assertTrue(pumpUntil(condition), "timed out");
	}

	/** Runs the events already posted to the window. */
	public static void flush() {
		while (display.readAndDispatch()) {
		}
	}
}
