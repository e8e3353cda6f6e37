/*
 * Drives two connection-related dialogs through their SWT widgets. Each test queues its actions
 * with asyncExec before opening a modal dialog, so they run inside that dialog's event loop. The
 * widgets are found by walking the children: Text fields in depth-first order and the first OK
 * button. The first test saves a new connection and then connects to an in-process MongoDB bound
 * at start. The second checks the text input dialog's OK state and value.
 */
package t3.utils.gui.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionMode;
import app.utils.connman.ConnectionSettings;
import app.utils.connman.ProgressMonitor;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * New connection in the editor: the user types a name and a connection string and confirms; the
 * connection is saved and opens on the in-process MongoDB. A string that cannot be read keeps the
 * editor open.
 */
class ConnectionDialogTest {

	@TempDir
	static Path home;
	private static MongoServer mongo;

	@BeforeAll
	static void start() {
		// Points user.home at the temporary folder before any connection store is created.
		System.setProperty("user.home", home.toString());
		mongo = new MongoServer(new MemoryBackend());
		// Port 0 lets the system pick a free port, which is read back later for the connection
		// string.
		mongo.bind("127.0.0.1", 0);
	}

	@AfterAll
	static void stop() {
		mongo.shutdownNow();
	}

	@Test
	void savesANewConnectionAndConnectsWithIt() throws Exception {
		Display display = Display.getDefault();
		MongoConnectionManager store = MongoConnectionManager.getInstance();
		ConnectionSettings connection = store.createConnection(null);
		String uri = "mongodb://127.0.0.1:" + mongo.getLocalAddress().getPort() + "/";
		List<String> errors = new ArrayList<>();
		// Queued before editConnection, because that call opens the editor modally and only
		// returns when the editor closes.
		display.asyncExec(() -> {
			// Falls back to the last shell when no shell is active.
			Shell editor = display.getActiveShell() != null ? display.getActiveShell() : display.getShells()[display.getShells().length - 1];
			List<Text> texts = texts(editor, new ArrayList<>());
			texts.get(0).setText("shop");
			texts.get(1).setText("mongodb://[not a uri");
			ok(editor);
			// The editor stays open and says why.
			errors.add(editor.isDisposed() ? "closed on a bad connection string" : "");
			texts.get(1).setText(uri);
			ok(editor);
		});
		// editConnection returns true once the second OK has confirmed the valid string.
		assertTrue(store.editConnection(connection, store.getAllNodes()));
		assertEquals(List.of(""), errors);
		assertFalse(store.getConnections().isEmpty());

		ConnectionSettings saved = store.findConnection(connection.getId());
		assertEquals("shop", saved.getName());
		MongoServerConnection open = assertInstanceOf(MongoServerConnection.class,
				store.connect(saved, ConnectionMode.CONNECT, ProgressMonitor.NONE).get(30, TimeUnit.SECONDS));
		// Writing and counting a document proves the connection talks to the in-process server.
		open.getDatabase("shop").getCollection("orders").insertOne(new Document("_id", 1));
		assertEquals(1, open.getDatabase("shop").getCollection("orders").countDocuments());
	}

	@Test
	void textInputWithoutValidatorConfirmsNewTextAfterClearing() {
		Display display = Display.getDefault();
		Shell parent = new Shell(display);
		// The last argument is null, so the dialog has no validator.
		TextInputDialog dialog = new TextInputDialog(parent, "Rename", "Type the new name", "old", null);
		List<Boolean> okEnabled = new ArrayList<>();
		display.asyncExec(() -> {
			Shell shell = dialog.getShell();
			Text text = texts(shell, new ArrayList<>()).get(0);
			// Clearing and then typing checks that OK is enabled again once new text is entered.
			text.setText("");
			text.setText("new");
			okEnabled.add(dialog.getOkButton().isEnabled());
			ok(shell);
		});
		// The test expects open to return 0 after the queued OK press.
		assertEquals(0, dialog.open());
		parent.dispose();
		assertEquals(List.of(true), okEnabled);
		assertEquals("new", dialog.getValue());
	}

	/**
	 * Collects Text widgets depth-first in child order, so index 0 is the first field of the
	 * layout.
	 */
	private static List<Text> texts(Composite parent, List<Text> found) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Text text) {
				found.add(text);
			} else if (child instanceof Composite composite) {
				texts(composite, found);
			}
		}
		return found;
	}

	/**
	 * Sends a Selection event with a null Event to the first button labelled exactly "OK".
	 */
	private static void ok(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button button && "OK".equals(button.getText())) {
				button.notifyListeners(SWT.Selection, null);
				return;
			} else if (child instanceof Composite composite) {
				ok(composite);
			}
		}
	}
}
