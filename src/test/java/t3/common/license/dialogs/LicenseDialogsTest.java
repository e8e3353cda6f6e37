/*
 * Opens the licence dialogs without blocking, on one shell shared by both tests, and drives them
 * from the test thread. Buttons are pressed by firing Selection events, and pending events are
 * drained after each press. Each test then checks the return code, the recorded browser launches
 * and the licence state. press and find are the shared helpers: find walks the widget tree depth
 * first, and press fires the listeners of the button it finds.
 */
package t3.common.license.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.utils.DocLinks;
import app.utils.PathUtils;
import app.utils.PermissionChecker;
import t3.utils.gui.LaunchRecorder;

/**
 * The expired-licence dialog and the legacy licence import, as the program opens them with no
 * licence installed.
 */
class LicenseDialogsTest {

	/**
	 * Created once in setUp and shared by both tests; only the shell is disposed in tearDown.
	 */
	private static Display display;
	private static Shell shell;

	@BeforeAll
	static void setUp() throws Exception {
		// Installed before any dialog opens, so browser launches are recorded for the assertions.
		LaunchRecorder.install();
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@AfterAll
	static void tearDown() {
		shell.dispose();
	}

	@Test
	void expiredLicenseDialogHandsThePurchasePageOnAndAsksAgain() throws Exception {
		// Cleared first so that entry 0 of the recorded launches is this test's purchase page.
		LaunchRecorder.clear();
		// A true flag gives the "License expired" title asserted below; the second dialog passes
		// false.
		LicenseDialog dialog = new LicenseDialog(shell, true);
		// Without blocking, open() returns at once and the test keeps driving the dialog on the
		// same thread.
		dialog.setBlockOnOpen(false);
		dialog.open();
		assertEquals("License expired", dialog.getShell().getText());
		press(dialog.getShell(), "Buy License");
		assertEquals(LicenseDialog.BUY_ID, dialog.getReturnCode());
		assertEquals(DocLinks.PURCHASE_LICENSE.getUrl(), LaunchRecorder.launched(1).get(0));

		LicenseDialog again = new LicenseDialog(shell, false);
		again.setBlockOnOpen(false);
		again.open();
		press(again.getShell(), "Close");
		assertEquals(Window.CANCEL, again.getReturnCode());
	}

	@Test
	void legacyLicenseKeyThatDoesNotVerifyIsRefused() {
		ImportLicenseDialog dialog = new ImportLicenseDialog(shell);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Shell dialogShell = dialog.getShell();
		// A null text matches the first Text control found.
		find(dialogShell, Text.class, null).setText("not-a-license-key");
		press(dialogShell, "OK");

		// A refused key keeps the shell alive, so the test disposes it itself at the end.
		assertFalse(dialogShell.isDisposed(), "the dialog stays open");
		assertTrue(find(dialogShell, Label.class, "This license key is not valid or has expired.") != null);
		assertFalse(Files.exists(PathUtils.getLicenseFilePath()));
		assertFalse(PermissionChecker.isLicenseActive());
		dialogShell.dispose();
	}

	private static void press(Shell dialogShell, String text) {
		Button button = find(dialogShell, Button.class, text);
		// notifyListeners calls the listeners directly with a null event; no real click happens.
		button.notifyListeners(SWT.Selection, null);
		// readAndDispatch returns false once the queue is empty, so this drains pending work
		// without sleeping.
		while (display.readAndDispatch()) {
			// let the dialog react
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Composite parent, Class<T> type, String text) {
		for (Control child : parent.getChildren()) {
			// Text is compared only for Button and Label controls; any other type yields null
			// here, so it matches only when text is null.
			if (type.isInstance(child) && (text == null || text.equals(child instanceof Button b ? b.getText()
					: child instanceof Label l ? l.getText() : null))) {
				return (T) child;
			}
			if (child instanceof Composite composite) {
				T found = find(composite, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when no control in the subtree matches.
		return null;
	}
}
