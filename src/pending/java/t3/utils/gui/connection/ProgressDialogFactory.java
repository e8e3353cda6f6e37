/*
 * Supplies ProgressDialog handles for one shell and remembers the most recent one. setCancelAction
 * applies to that latest dialog and is ignored if create has not been called yet. runOnUiThread
 * queues the action asynchronously on the default display and returns before it runs.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import app.utils.connman.ProgressAction;
import app.utils.connman.ProgressDialog;
import app.utils.connman.ProgressFactory;
import app.utils.connman.ProgressHandle;

public class ProgressDialogFactory implements ProgressFactory {

	private final Shell shell;

	private ProgressDialog dialog;

	public ProgressDialogFactory(Shell shell) {
		this.shell = shell;
	}

	@Override
	public ProgressHandle create(String title, String message) {
		dialog = ProgressDialog.forShell(shell);
		dialog.configure(title, message);
		return dialog;
	}

	@Override
	public void setCancelAction(Runnable action) {

		if (dialog != null) {

			dialog.setCancelAction((ProgressAction) action::run);
		}
	}

	@Override
	public void runOnUiThread(Runnable action) {

		Display.getDefault().asyncExec(action);
	}
}
