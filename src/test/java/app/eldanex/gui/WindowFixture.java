package app.eldanex.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import t3.eldanex.mongodb.app.MongoApp;
import t3.utils.connman.model.ServerEntry;
import t3.utils.settings.SessionSettings;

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
		// This must come before anything reads user.home, so that settings and saved connections
		// land in the test's folder.
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		local = new ConnectionSettings();
		local.setName("local");
		// bind() picks a free local port, and the saved connection points at it.
		local.setStandaloneAddress(new ServerEntry("localhost", mongo.bind().getPort()));
		// A short server selection timeout makes a missing server fail in 3 s instead of the
		// driver's default 30 s.
		local.setServerSelectionTimeoutMs(3000);
		MongoConnectionManager.getInstance().add(local);
		return local;
	}

	/** The main window, open, with its model and the open connections in its tree. */
	public static AppWindow openWindow() {
		// The display belongs to this thread, so tests drive the window from the UI thread.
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

	/** The same once the welcome tab was seen: the window starts with its tabs as they are. */
	public static AppWindow openWindowWelcomeSeen() {
		// This is set before the window opens, since the window reads it as it starts.
		SessionSettings.getInstance().setWelcomeSeen(true);
		openWindow();
		// Runs the events the start posted, so the tabs are in place on return.
		flush();
		return window;
	}

	/** Opens the connection "local" in the window, shown in its tree when asked. */
	public static MongoServerConnection connect(boolean showInTree) {
		return window.getMongoApp().openConnection(local.getId(), showInTree);
	}

	/** The server, the window and the connection "local" opened in it. */
	public static MongoServerConnection startWindow(Path home, boolean showInTree) {
		startServer(home);
		openWindow();
		return connect(showInTree);
	}

	/** Closes the window and the connections it opened, and stops the server. */
	public static void stopWindow() {
		shell.dispose();
		MongoConnectionManager.getInstance().disconnectAll();
		// mongo is null when startServer never ran.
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
			// readAndDispatch returns false once the queue is empty; sleep then blocks until an
			// event arrives.
			if (!display.readAndDispatch()) {
				// wakes up now and then for conditions that background threads change
				display.timerExec(50, () -> {
				});
				// The empty timer wakes sleep within 50 ms, so conditions changed by other threads
				// are checked again.
				display.sleep();
			}
		}
		// Checked once more, since the deadline may end the loop just as the condition comes true.
		return condition.getAsBoolean();
	}

	/** Fails when the condition does not hold within 30 s. */
	public static void waitFor(BooleanSupplier condition) {
		assertTrue(pumpUntil(condition), "timed out");
	}

	/** Runs the events already posted to the window. */
	public static void flush() {
		// Unlike pumpUntil, this never sleeps: it returns once no event is waiting.
		while (display.readAndDispatch()) {
		}
	}

	/** Waits for the item whose text starts with the text among the items; fails naming them if none comes. */
	public static TreeItem waitForItem(Supplier<TreeItem[]> items, String text) {
		TreeItem[] found = new TreeItem[1];
		pumpUntil(() -> {
			// Matched by prefix, so a label with more text after the name still counts.
			found[0] = Arrays.stream(items.get()).filter(i -> i.getText().startsWith(text)).findFirst().orElse(null);
			return found[0] != null;
		});
		// The message is built only on failure, from the items as they are then.
		assertTrue(found[0] != null,
				() -> "no item " + text + " among " + Arrays.stream(items.get()).map(TreeItem::getText).toList());
		return found[0];
	}

	/** The first button below the parent whose text is the text, or null. */
	public static Button button(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			// Exact text, ampersands included, unlike the press helpers.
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

	/** The first control of the type below the parent, or null. */
	public static <T extends Control> T find(Composite parent, Class<T> type) {
		return find(parent, type, control -> true);
	}

	/** The first control of the type below the parent that matches, or null. */
	public static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> matches) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && matches.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Composite composite) {
				T found = find(composite, type, matches);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The controls of the type below the parent, each before those inside it. */
	public static <T extends Control> List<T> findAll(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite composite) {
				found.addAll(findAll(composite, type));
			}
		}
		return found;
	}

	/** Counts the tests that ended (endTest); the dialog watchers of a test stop with it. */
	private static int ended;

	/** Ends the dialog watchers of the test that ends. */
	public static void endTest() {
		ended++;
	}

	/**
	 * Runs the action on the first dialog that shows and matches; after thirty seconds without one,
	 * or when the test ends, it gives up, so that the test goes on (and fails on what it finds).
	 */
	public static void onDialog(java.util.function.Predicate<Shell> matches, java.util.function.Consumer<Shell> action) {
		long end = System.currentTimeMillis() + 30_000;
		// The watcher keeps the number of its test. Once endTest runs, its next poll stops instead
		// of acting on a dialog of a later test.
		int test = ended;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			if (ended != test) {
				return;
			}
			for (Shell open : display.getShells()) {
				// The main shell never counts as a dialog.
				if (open != shell && !open.isDisposed() && open.isVisible() && matches.test(open)) {
					// The dialog is left as the action leaves it; nothing here closes it.
					action.accept(open);
					return;
				}
			}
			if (System.currentTimeMillis() < end) {
				display.timerExec(100, poll[0]);
			}
		};
		display.timerExec(100, poll[0]);
	}
}
