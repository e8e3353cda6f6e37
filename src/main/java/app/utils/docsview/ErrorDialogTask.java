/*
 * Opens an error dialog on the given shell with the message's title and text and the underlying
 * throwable, skipping it when the shell is already disposed.
 */
package app.utils.docsview;

import org.eclipse.swt.widgets.Shell;

class ErrorDialogTask implements Runnable {
	ErrorDialogTask(Shell shell, ErrorMessage error, Throwable cause) {
		this.shell = shell;
		this.error = error;
		this.cause = cause;
	}

	final Shell shell;
	final ErrorMessage error;
	final Throwable cause;
	

	@Override public void run() {
		if (shell.isDisposed()) return;
		t3.utils.gui.connection.MessageDialogs.showThrowableError(shell, error.title(), error.getMessage(), cause);
	}
	
}
