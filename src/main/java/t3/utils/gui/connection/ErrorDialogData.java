package t3.utils.gui.connection;

import org.eclipse.swt.widgets.Shell;

/**
 * What an error dialog shows: its parent, title, full and short message, the exception and the
 * context for the AI helper.
 */
record ErrorDialogData(Shell parentShell, String title, String detailedMessage, String message, Throwable exception,
		ErrorContext context) {
}
