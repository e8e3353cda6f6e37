package t3.eldanex.gui.notifications;

/**
 * The kinds of notification the window's notification area shows; the names are kept in the
 * settings of dismissed notifications.
 */
public enum NotificationType {
	/** The e-mail address of the account, which team sharing needs, is not verified yet. */
	TEAM_SHARING_EMAIL_VERIFICATION,
	/** The licence has expired. */
	LICENSE_EXPIRED,
	/** The licence ends soon and can be renewed. */
	LICENSE_RENEWAL_DUE
}
