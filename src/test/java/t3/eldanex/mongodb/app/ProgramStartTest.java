/*
 * Runs WorkbenchApp.main on its own daemon thread with a temporary user.home. The test then polls
 * every 250 ms, for up to 90 seconds, for a visible shell whose data is an ExitOnCloseDialog. Once
 * that shell appears, it inspects the main window, its menu bar, toolbar and wizard page on the UI
 * thread through syncExec. Last, it checks the log file under the temporary home.
 */
package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;

import app.eldanex.gui.AppWindow;
import app.utils.PermissionChecker;
import t3.eldanex.gui.activation.ActivationWizard;
import t3.eldanex.gui.activation.EulaPage;

/**
 * The program's start: main() builds the main window with its menu bar and toolbar, and
 * without a licence the activation wizard opens over it (the licence gate stays in force).
 */
class ProgramStartTest {

	@Test
	void mainOpensTheWindowBehindTheActivationWizard() throws Exception {
		Path home = Files.createTempDirectory("start-home");
		System.setProperty("user.home", home.toString());
		// main runs the SWT event loop and does not return, so it gets its own thread; as a
		// daemon, that thread does not keep the JVM alive after the test.
		Thread ui = new Thread(() -> WorkbenchApp.main(new String[0]), "ui");
		ui.setDaemon(true);
		ui.start();

		AtomicReference<Shell> wizardShell = new AtomicReference<>();
		long end = System.currentTimeMillis() + 90_000;
		// The loop ends when the wizard is found, when time runs out, or when the UI thread has
		// died, for example because main threw.
		while (wizardShell.get() == null && System.currentTimeMillis() < end && ui.isAlive()) {
			Thread.sleep(250);
			// findDisplay returns null until the UI thread has created its display.
			Display display = Display.findDisplay(ui);
			if (display == null) continue;
			try {
				// Shells may only be read on the display's thread, so the search runs there and
				// syncExec waits for it to finish.
				display.syncExec(() -> Arrays.stream(display.getShells())
						.filter(s -> !s.isDisposed() && s.isVisible() && s.getData() instanceof ExitOnCloseDialog)
						.findFirst().ifPresent(wizardShell::set));
			} catch (NullPointerException stillStarting) {
				// the display is found before its constructor has finished
			}
		}
		assertNotNull(wizardShell.get(), "the activation wizard opens");

		Display display = Display.findDisplay(ui);
		// Every widget check runs on the UI thread, as SWT requires.
		display.syncExec(() -> {
			Shell main = AppWindow.getShell();
			assertTrue(main.isVisible());
			// The wizard's parent is the main shell, so the wizard sits over the main window.
			assertEquals(main, wizardShell.get().getParent());
			MenuItem[] menus = main.getMenuBar().getItems();
			// The ampersand that marks the mnemonic is removed before comparing.
			assertTrue(Arrays.stream(menus).anyMatch(m -> m.getText().replace("&", "").equals("File")));
			assertTrue(toolTexts(main).containsAll(List.of("Connect", "Collection", "IntelliShell", "Export", "Import")),
					"the global toolbar shows its tools");
			ExitOnCloseDialog dialog = (ExitOnCloseDialog) wizardShell.get().getData();
			assertTrue(dialog.getCurrentPage() instanceof EulaPage);
			assertTrue(dialog.getCurrentPage().getWizard() instanceof ActivationWizard);
			assertFalse(PermissionChecker.isLicenseActive());
		});
		// The log is written to the settings folder of the user's home.
		assertTrue(Files.exists(home.resolve(".acme-workbench/log.txt")));
	}

	/**
	 * Walks the control tree depth-first and collects the trimmed text of every ToolItem in every
	 * ToolBar it meets.
	 */
	private static List<String> toolTexts(Control control) {
		List<String> texts = new ArrayList<>();
		if (control instanceof ToolBar bar) {
			for (ToolItem item : bar.getItems()) texts.add(item.getText().trim());
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) texts.addAll(toolTexts(child));
		}
		return texts;
	}
}
