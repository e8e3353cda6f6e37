/*
 * Walks the activation wizard page by page in one test. A local licence server and sign-in server
 * run on free ports, and the system properties 3t.licenseServer and 3t.accountServer give the
 * program their addresses. Pages are driven by firing Selection events on their controls. waitFor
 * pumps the event loop until a condition holds or a timeout passes, so results of background work
 * reach the UI thread. The finally block disposes the shells and clears both properties, and
 * try-with-resources then closes both servers, so nothing carries over to later tests.
 */
package t3.eldanex.gui.activation;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import app.utils.PermissionChecker;
import t3.common.license.standin.LicenseServerStandIn;
import t3.common.session.standin.SignInStandIn;
import t3.utils.gui.LaunchRecorder;
import t3.utils.gui.wizard.AppWizardDialog;

/**
 * First start without a licence: the activation wizard walks from the licence agreement to the
 * browser sign-in (which the sign-in stand-in never completes), on to the activation code, which
 * the licence server stand-in refuses. No licence comes of it.
 */
class ActivationWizardTest {

	@Test
	void activationCodeIsRefusedWithoutALicence() throws Exception {
		// Installed, then cleared, so entry 0 of the launches is the browser this wizard starts.
		LaunchRecorder.install();
		LaunchRecorder.clear();
		// Port 0 lets each server take a free port; address() reports where it listens.
		try (LicenseServerStandIn licenseServer = LicenseServerStandIn.start(0); SignInStandIn signIn = SignInStandIn.start(0)) {
			// Set before the wizard is built.
			System.setProperty("3t.licenseServer", licenseServer.address());
			System.setProperty("3t.accountServer", signIn.address());
			Display display = Display.getDefault();
			Shell shell = new Shell(display);
			ActivationWizard wizard = new ActivationWizard();
			AppWizardDialog dialog = new AppWizardDialog(shell, wizard);
			// open() returns at once, so the test drives the wizard on the UI thread itself.
			dialog.setBlockOnOpen(false);
			dialog.open();
			try {
				assertTrue(wizard.getContainer().getCurrentPage() instanceof EulaPage);
				EulaPage eula = (EulaPage) wizard.getContainer().getCurrentPage();
				// setSelection sends no event, so the agree listener is notified separately before
				// Next is checked.
				eula.agreeButton.setSelection(true);
				eula.agreeButton.notifyListeners(SWT.Selection, new Event());
				next(dialog);
				assertTrue(wizard.getContainer().getCurrentPage() instanceof ActivationChoicePage);

				// Next opens the sign-in page of the account server in the browser.
				next(dialog);
				assertTrue(wizard.getContainer().getCurrentPage() instanceof LoginPage);
				// The browser is started from the UI thread once the server answered.
				waitFor(display, () -> !launched().isEmpty(), 20_000);
				// The launched URL must point at the sign-in server.
				assertTrue(launched().get(0).startsWith(signIn.address()));

				// Nobody signs in, so the page offers to type the activation code.
				LoginPage login = wizard.loginPage;
				// The type-code link is shown only after the sign-in is left waiting, hence the
				// wait rather than a direct check.
				waitFor(display, () -> login.typeCodeLink.isVisible(), 20_000);
				login.typeCodeLink.notifyListeners(SWT.Selection, new Event());
				assertTrue(wizard.getContainer().getCurrentPage() instanceof ActivationCodePage);

				ActivationCodePage codePage = wizard.activationCodePage;
				codePage.activationCodeText.setText("ABCD-EFGH-IJKL");
				next(dialog);
				// The first CLabel on the code page, found depth first; it carries the error
				// message.
				CLabel error = find(codePage.getControl(), CLabel.class);
				waitFor(display, () -> error.isVisible(), 20_000);
				assertTrue(error.getText().startsWith("Sorry, something went wrong"));
				assertTrue(wizard.getContainer().getCurrentPage() instanceof ActivationCodePage, "the wizard stays on the code page");
				assertFalse(PermissionChecker.isLicenseActive());
			} finally {
				// The dialog shell goes before its parent shell; the properties are cleared even
				// when an assertion fails.
				dialog.getShell().dispose();
				shell.dispose();
				System.clearProperty("3t.licenseServer");
				System.clearProperty("3t.accountServer");
			}
		}
	}

	private static void next(AppWizardDialog dialog) {
		Button next = find(dialog.getShell(), Button.class, IDialogConstants.NEXT_LABEL);
		// notifyListeners fires even on a disabled button, so the enabled state is asserted first.
		assertTrue(next.isEnabled(), "Next is enabled");
		next.notifyListeners(SWT.Selection, new Event());
	}

	private static java.util.List<String> launched() {
		try {
			// Checked exceptions are wrapped so the call can sit inside a BooleanSupplier.
			return LaunchRecorder.launched(0);
		} catch (java.io.IOException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void waitFor(Display display, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// When no event is pending, a no-op timer 50 ms away ensures sleep() returns, so the
			// condition and deadline are rechecked without other events.
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> { });
				display.sleep();
			}
		}
		// A condition that became true exactly at the deadline still passes; otherwise the message
		// names the wait.
		assertTrue(condition.getAsBoolean(), "waited " + millis + " ms");
	}

	private static <T extends Control> T find(Control control, Class<T> type) {
		return find(control, type, null);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(Control control, Class<T> type, String text) {
		// The control itself is tested before its children; with a text, only a Button with that
		// exact label matches.
		if (type.isInstance(control) && (text == null || control instanceof Button b && text.equals(b.getText()))) {
			return (T) control;
		}
		if (control instanceof Composite composite) {
			for (Control child : composite.getChildren()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
