/*
 * Implements ErrorReporter with JFace message dialogs on one shell. Errors go through
 * MessageDialogs.showThrowableError and warnings through MessageDialog.openWarning, and both are
 * silently dropped once the shell is disposed.
 */
package t3.utils.gui.connection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.utils.connman.reporting.ErrorReporter;
import t3.utils.swt.SwtUtils;

public class DialogErrorReporter implements ErrorReporter {

	private final Shell shell;

	public DialogErrorReporter(Shell shell) {
		this.shell = shell;
	}

	@Override
	public void reportError(String title, String message, Exception e) {
		if (SwtUtils.isDisposed(shell)) {
			return;
		}
		MessageDialogs.showThrowableError(shell, title, message, e);
	}

	@Override
	public void showWarning(String title, String message) {
		if (SwtUtils.isDisposed(shell)) {
			return;
		}
		MessageDialog.openWarning(shell, title, message);
	}
}
