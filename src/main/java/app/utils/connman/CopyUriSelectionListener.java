/*
 * Copies the dialog's URI text to the clipboard when the button is selected. On success it shows
 * an info notification and closes the dialog. On any exception it shows the error message and
 * leaves the dialog open.
 */
package app.utils.connman;

import java.time.ZonedDateTime;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;
import app.utils.ClipboardUtil;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.audit.AuditLog;

class CopyUriSelectionListener extends SelectionAdapter {

	final ExportUriDialog owner;

	CopyUriSelectionListener(ExportUriDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		boolean copied;

		try {
			ClipboardUtil.copyToClipboard(owner.uriText.getText());
			copied = true;

			MessageSeverity.INSTANCE.show(AppWindow.getShell(), NotificationStyle.INFO,
					"The selected URI has been copied to clipboard.");

		} catch (Exception error) {
			copied = false;
			MessageDialog.openInformation(owner.getShell(), "Export URI",
					"Could not copy URI to the clipboard:\n\n" + error.getMessage());
		}

		// The audit entry is recorded whether or not the copy worked, with the outcome passed as
		// its last value.
		if (AuditLog.isEnabled()) {
			AuditLog.record(ZonedDateTime.now(), "Connection Manager", owner.connection.getName(),
					"To URI", copied);
		}

		if (copied) {
			owner.getShell().close();
		}
	}
}
