package t3.utils.swt;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.index.IndexPanel;
import t3.utils.gui.dialogs.notifications.Notification;

/**
 * Lists the notifications of the window's notification area in a dialog of their own. With no
 * notification there is nothing to show, and the dialog does not open.
 */
public class NotificationCenterDialog {

	private final Shell shell;
	private final IndexPanel notificationArea;

	public NotificationCenterDialog(Shell shell, IndexPanel notificationArea) {
		this.shell = shell;
		this.notificationArea = notificationArea;
	}

	/** Shows the notifications; returns the dialog's result, or CANCEL when nothing was shown. */
	public int open() {
		// A null or disposed area opens nothing and gives CANCEL.
		if (notificationArea == null || notificationArea.isDisposed()) {
			return IDialogConstants.CANCEL_ID;
		}
		List<Notification> notifications = notificationArea.getNotifications();
		if (notifications.isEmpty()) {
			return IDialogConstants.CANCEL_ID;
		}
		StringBuilder text = new StringBuilder();
		for (Notification notification : notifications) {
			// A blank line goes between notifications, and none before the first.
			if (text.length() > 0) {
				text.append("\n\n");
			}
			// A title is optional. Without one, only the message is shown.
			if (notification.title() != null) {
				text.append(notification.title()).append('\n');
			}
			text.append(notification.message());
		}
		// The single OK button, at index 0, is the default. open() gives the index of the button
		// pressed, so OK gives 0.
		return new MessageDialog(shell, "Notifications", null, text.toString(), MessageDialog.INFORMATION, 0,
				IDialogConstants.OK_LABEL).open();
	}
}
