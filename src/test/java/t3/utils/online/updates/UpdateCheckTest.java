package t3.utils.online.updates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import stubs.vendor.VendorServicesStandIn;

/**
 * Help > Check for Updates: the update check asks the update server (the vendor stand-in) through
 * install4j (its stand-in) and tells the user in a dialog that there is no newer version.
 */
class UpdateCheckTest {

	@Test
	void manualCheckReportsNoUpdate() throws Exception {
		try (VendorServicesStandIn server = VendorServicesStandIn.start(0)) {
			// The server publishes the same version the installation reports, so there is nothing
			// newer.
			server.publishVersion("2024.1.0");
			System.setProperty(UpdateManager.UPDATE_URL_PROPERTY, server.address() + "/updates.xml");
			System.setProperty("install4j.sys.version", "2024.1.0");
			Display display = Display.getDefault();
			List<String> shown = new ArrayList<>();
			// The check runs off the UI thread while this thread dispatches the display's events
			// below.
			Thread check = new Thread(() -> UpdateManager.getInstance().performManualUpdateCheck());
			check.start();
			// Twenty seconds in all for the dialog to appear.
			long end = System.currentTimeMillis() + 20_000;
			// The dialog runs its own event loop, so the timer that closes it re-arms itself until it has.
			Runnable[] poll = new Runnable[1];
			poll[0] = () -> {
				closeDialog(display, shown);
				if (shown.isEmpty() && System.currentTimeMillis() < end) {
					display.timerExec(50, poll[0]);
				}
			};
			display.timerExec(50, poll[0]);
			// This thread pumps the events, so both the timer and the dialog get to run.
			while (shown.isEmpty() && System.currentTimeMillis() < end) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
			// Gives the check up to five seconds to finish once its dialog is closed.
			check.join(5_000);
			// A dialog that never showed fails here with null rather than on the index below.
			assertEquals("Check for Updates", shown.isEmpty() ? null : shown.get(0));
			assertTrue(shown.get(1).startsWith("You are using the latest version"), shown.get(1));
		} finally {
			// Cleared even when the test fails, so no later test in the same JVM reads them.
			System.clearProperty(UpdateManager.UPDATE_URL_PROPERTY);
			System.clearProperty("install4j.sys.version");
		}
	}

	/** Reads the title and message of the open dialog, then closes it. */
	private static void closeDialog(Display display, List<String> shown) {
		for (Shell shell : display.getShells()) {
			// The isEmpty check keeps only the first visible shell; later shells in the loop are
			// left open.
			if (!shell.isDisposed() && shell.isVisible() && shown.isEmpty()) {
				shown.add(shell.getText());
				collectLabels(shell, shown);
				shell.close();
			}
		}
	}

	private static void collectLabels(Control control, List<String> texts) {
		if (control instanceof Label label && !label.getText().isEmpty()) {
			texts.add(label.getText());
		}
		if (control instanceof org.eclipse.swt.widgets.Composite composite) {
			for (Control child : composite.getChildren()) {
				collectLabels(child, texts);
			}
		}
	}
}
