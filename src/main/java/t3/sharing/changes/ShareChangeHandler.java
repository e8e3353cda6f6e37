/*
 * Sends both new and changed resource events from the share service to one handler that shows an
 * informational notification; setupEventHandler must run before events arrive for any to be shown.
 */
package t3.sharing.changes;

import org.bson.Document;

import app.share.model.ShareOwnerInfo;
import app.share.model.ShareState;
import app.share.model.ShareTargetType;
import t3.sharing.service.ShareService;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;

/** Tells the user when a team member adds or changes something in a shared folder. */
public enum ShareChangeHandler {
	INSTANCE;

	public void setupEventHandler() {
		ShareService.INSTANCE.on(ShareTargetType.RESOURCE, ShareState.NEW, this::onChange);
		ShareService.INSTANCE.on(ShareTargetType.RESOURCE, ShareState.CHANGED, this::onChange);
	}

	private void onChange(ShareOwnerInfo item, Document event) {
		// The verb comes from the entry's own state, not from which registration fired, while the
		// sender and folder come from the raw event: with "from" x and "folder" Team, a NEW item
		// q1 reads x added "q1" in the shared folder "Team".
		MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, "Shared folder changed",
				event.getString("from") + (item.getState() == ShareState.NEW ? " added \"" : " changed \"") + item.getName()
						+ "\" in the shared folder \"" + event.getString("folder") + "\".", null, null, false));
	}
}
