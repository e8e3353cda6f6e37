package t3.eldanex.gui.notifications;

import org.eclipse.swt.program.Program;

import app.utils.DocLinks;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;
import t3.utils.settings.AppSettings;

/**
 * The notifications of the window's notification area. Their actions are shared, so the same
 * notification made twice is equal and is shown once.
 */
public final class NotificationFactory {

	/**
	 * The actions are constants because a new lambda on each call would be a different object, so
	 * equal notifications need the same Runnable.
	 */
	private static final Runnable DISMISS_EMAIL_VERIFICATION = () -> AppSettings.getInstance()
			.dismissNotification(NotificationType.TEAM_SHARING_EMAIL_VERIFICATION);
	/**
	 * The address is read each time the action runs, not when the class loads.
	 */
	private static final Runnable OPEN_LICENSE_MANAGER = () -> Program.launch(DocLinks.licenseManagerUrl);
	private static final Runnable OPEN_PURCHASE = () -> Program.launch(DocLinks.PURCHASE_LICENSE.getUrl());

	private NotificationFactory() {
	}

	/** Team sharing needs the account's e-mail address to be verified. */
	public static Notification createEmailVerification() {
		return new Notification(NotificationStyle.WARNING, "Verify your e-mail address",
				"Team sharing is available once the e-mail address of your account is verified. Follow the link in the e-mail we sent you.",
				"Don't show again", DISMISS_EMAIL_VERIFICATION, true);
	}

	/** The licence has expired. */
	public static Notification createLicenseExpired(String licenseName, String status) {
		// The message is "<licenseName>: <status>.", with a full stop added.
		return new Notification(NotificationStyle.ERROR, "License expired", licenseName + ": " + status + ".", "Buy a license",
				OPEN_PURCHASE, true);
	}

	/** The licence ends soon. */
	public static Notification createRenewalDue(String licenseName, String status) {
		return new Notification(NotificationStyle.WARNING, "License renewal due", licenseName + ": " + status + ".",
				"Manage license", OPEN_LICENSE_MANAGER, true);
	}
}
