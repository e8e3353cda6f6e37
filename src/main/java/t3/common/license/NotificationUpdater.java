package t3.common.license;

import org.eclipse.swt.widgets.Display;

import t3.eldanex.gui.index.IndexPanel;
import t3.eldanex.gui.notifications.NotificationFactory;
import t3.eldanex.gui.notifications.NotificationType;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.settings.AppSettings;

/**
 * Tells in the window's notification area of a licence that has expired or is due for renewal.
 * It only informs: what the licence allows is decided elsewhere.
 */
public class NotificationUpdater {

	private final LicenseEntry edition;
	private final String version;
	private final LicenseEntry license;

	/**
	 * @param edition the edition in use
	 * @param version the program's version
	 * @param license the licence in force
	 */
	public NotificationUpdater(LicenseEntry edition, String version, LicenseEntry license) {
		this.edition = edition;
		this.version = version;
		this.license = license;
	}

	/**
	 * The notification the licence calls for, or null; one the user dismissed is not given again.
	 */
	Notification createNotification() {
		// No licence means no notification.
		if (license == null || license.isNone()) {
			return null;
		}
		// The name comes from the edition and the status from the licence; the two entries may
		// differ.
		String name = edition.getDisplayName() + " " + version;
		LicenseStatusInfo status = license.getStatus();
		// Expired is checked first. An expired status is never renewal due, so dismissing it
		// yields no renewal notice.
		if (status.isExpiredStatus() && !isDismissed(NotificationType.LICENSE_EXPIRED)) {
			return NotificationFactory.createLicenseExpired(name, status.getTitle());
		}
		if (status.isRenewalDue() && !isDismissed(NotificationType.LICENSE_RENEWAL_DUE)) {
			return NotificationFactory.createRenewalDue(name, status.getTitle());
		}
		return null;
	}

	private static boolean isDismissed(NotificationType type) {
		// Only the type is looked up; any value stored under it counts as dismissed.
		return AppSettings.getInstance().getDismissedNotifications().containsKey(type);
	}

	/**
	 * Shows the notification, if any, in the area; may be called from any thread.
	 */
	public void update(IndexPanel notificationArea) {
		Notification notification = createNotification();
		// The notification is built on the calling thread. Only adding it to the area is posted to
		// the UI thread, and update does not wait for that.
		if (notification == null || notificationArea == null || notificationArea.isDisposed()) {
			return;
		}
		Display display = notificationArea.getDisplay();
		display.asyncExec(() -> notificationArea.addNotification(notification));
	}
}
