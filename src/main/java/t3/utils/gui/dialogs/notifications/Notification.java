package t3.utils.gui.dialogs.notifications;

import t3.utils.gui.panels.NotificationStyle;

/**
 * A popup notification: level, title, message and an optional action button. A sticky
 * notification stays until the user closes it; others close by themselves after a while.
 */
public record Notification(NotificationStyle style, String title, String message, String actionText, Runnable action,
		boolean sticky) {

	public Notification(NotificationStyle style, String message) {
		this(style, null, message, null, null, false);
	}
}
