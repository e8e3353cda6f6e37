/*
 * Points a saved connection at a loopback port that was free a moment ago and checks that
 * connecting through the Connection Manager shows an error naming that address with "Connection
 * refused". A display timer runs the steps while setActive(true) is in progress. It waits for the
 * manager shell, selects "dead", presses OK once, then gathers the texts of the details dialog and
 * closes it. Finally it closes the manager, and the assertion reads the gathered text. texts
 * collects the contents of labels and styled texts through a shell's widget tree.
 */
package app.eldanex.gui;

import static app.eldanex.gui.WindowFixture.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionManagerWindow;
import app.utils.connman.ConnectionSettings;
import t3.utils.connman.model.ServerEntry;

/**
 * Connection Manager > Connect to a saved connection whose port has no server: the user sees the
 * failure as ConnectionErrors describes it.
 */
class ConnectFailureTest {

	@TempDir
	static Path home;

	@BeforeAll
	static void start() {
		startServer(home);
		openWindow();
	}

	@AfterAll
	static void stop() {
		stopWindow();
	}

	@Test
	void aFailedConnectShowsItsFailure() throws Exception {
		int port;
		// Port 0 lets the socket take a free port; closing it at the end of the try leaves that
		// port with nothing listening, so a connect there is refused.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		ConnectionSettings dead = new ConnectionSettings();
		dead.setName("dead");
		dead.setStandaloneAddress(new ServerEntry("localhost", port));
		// A 2000 ms server selection timeout bounds how long the failed connect can take.
		dead.setServerSelectionTimeoutMs(2000);
		MongoConnectionManager.getInstance().add(dead);

		// Selects "dead" in the manager and presses OK; reads the error dialog that follows, closes
		// it and the manager. Gives up (closes the manager) after 30 s.
		List<String> shown = new ArrayList<>();
		long deadline = System.currentTimeMillis() + 30_000;
		boolean[] pressed = new boolean[1];
		Runnable[] driver = new Runnable[1];
		// The array lets the lambda reschedule itself every 100 ms, and pressed ensures OK is sent
		// only once.
		driver[0] = () -> {
			Shell manager = null;
			for (Shell open : display.getShells()) {
				if (open.getData() instanceof ConnectionManagerWindow) {
					manager = open;
				} else if (open.getData() instanceof t3.utils.gui.connection.DetailsDialog) {
					texts(open, shown);
					open.close();
				}
			}
			// With no manager shell yet, the driver just polls again. Once text has been gathered
			// or the 30 s deadline has passed, closing the manager ends the run.
			if (manager == null) {
				display.timerExec(100, driver[0]);
			} else if (!shown.isEmpty() || System.currentTimeMillis() > deadline) {
				manager.close();
			} else {
				Button ok = button(manager, "OK");
				if (!pressed[0] && ok != null && ok.isEnabled()) {
					pressed[0] = true;
					ok.notifyListeners(SWT.Selection, null);
				} else if (!pressed[0]) {
					((ConnectionManagerWindow) manager.getData()).selectItems(List.of(dead));
				}
				display.timerExec(100, driver[0]);
			}
		};
		display.timerExec(100, driver[0]);
		// The timer is queued before this call, and shown is read right after it, so the test
		// relies on the call returning only once the manager is closed.
		window.getMongoApp().setActive(true);

		String text = String.join("\n", shown);
		// The supplier builds the failure message only if the assertion fails.
		assertTrue(text.contains("localhost:" + port) && text.contains("Connection refused"), () -> "shown: " + text);
	}

	private static void texts(Composite parent, List<String> into) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Label label) {
				into.add(label.getText());
			} else if (child instanceof StyledText styled) {
				into.add(styled.getText());
			} else if (child instanceof Composite composite) {
				texts(composite, into);
			}
		}
	}
}
