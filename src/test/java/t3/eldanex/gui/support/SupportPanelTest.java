/*
 * Tests SupportPanel in a shell of its own. The test writes a log file into the settings directory
 * and builds the panel with three callbacks, each of which records a word in a list. It refreshes
 * the attachments and waits for a chip named after the log file. It then presses the pop-out and
 * pop-in tool items, checking the flag, the recorded callback and where the chips are. The helpers
 * find tool items by tooltip across every open shell and pump the display while they wait.
 */
package t3.eldanex.gui.support;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

import app.utils.PathUtils;

/**
 * The support panel lists the application's log files as attachments of the ticket, and pops out
 * into its own window and docks back.
 */
class SupportPanelTest {

	@Test
	void attachesTheLogFilesAndPopsOutAndBack() throws Exception {
		Path settings = PathUtils.getSettingsDirectory();
		// The settings directory may not exist yet, and the log file cannot be written without it.
		Files.createDirectories(settings);
		Files.writeString(settings.resolve("log.txt"), "2026-01-01 10:00:00 INFO started\n");

		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		List<String> calls = new ArrayList<>();
		SupportPanel panel = new SupportPanel(shell,
				new SupportPanelCallbacks(() -> calls.add("close"), () -> calls.add("docked"), () -> calls.add("popped")));
		shell.setSize(500, 700);
		shell.open();
		// The finally block disposes the shell even when an assertion fails.
		try {
			panel.refreshAttachments();
			waitFor(display, () -> chipNames(shell).contains("log.txt"));

			press(display, "Pop out");
			assertTrue(panel.isPoppedOut());
			assertTrue(calls.contains("popped"));
			// Once popped out, the form lives in another window, so its chip is no longer under
			// the original shell.
			assertFalse(chipNames(shell).contains("log.txt"), "the form moved to its own window");

			press(display, "Pop in");
			assertFalse(panel.isPoppedOut());
			assertTrue(calls.contains("docked"));
			assertTrue(chipNames(shell).contains("log.txt"), "the form is back in the panel");
		} finally {
			shell.dispose();
		}
	}

	private static void waitFor(Display display, BooleanSupplier condition) {
		// Pumps events for up to 10 s, sleeping when none are queued. The final assert fails the
		// test if the condition never came true.
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void press(Display display, String tooltip) {
		// Every shell is searched, because after pop-out the pop-in item sits in the new window
		// and not in the test's shell.
		for (Shell shell : display.getShells()) {
			ToolItem item = findItem(shell, tooltip);
			if (item != null) {
				item.notifyListeners(SWT.Selection, null);
				// Drains queued events so the panel has reacted before the caller's asserts run.
				while (display.readAndDispatch()) {
					// let the panel react
				}
				return;
			}
		}
		throw new AssertionError("no tool item " + tooltip);
	}

	private static ToolItem findItem(Composite parent, String tooltip) {
		for (Control child : parent.getChildren()) {
			// Only the items of a ToolBar are checked; its children are not searched. The first
			// match found depth-first is returned.
			if (child instanceof ToolBar bar) {
				for (ToolItem item : bar.getItems()) {
					if (tooltip.equals(item.getToolTipText())) {
						return item;
					}
				}
			} else if (child instanceof Composite composite) {
				ToolItem found = findItem(composite, tooltip);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> chipNames(Composite parent) {
		List<String> names = new ArrayList<>();
		for (Control child : parent.getChildren()) {
			// A chip is named by its tooltip text, and controls inside a chip are not searched.
			if (child instanceof SupportChip chip) {
				names.add(chip.getToolTipText());
			} else if (child instanceof Composite composite) {
				names.addAll(chipNames(composite));
			}
		}
		return names;
	}
}
