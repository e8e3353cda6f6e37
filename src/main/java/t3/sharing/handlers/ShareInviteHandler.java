/*
 * Listens for new-invitation events. Each one is first stored in the invite manager and then
 * announced with a notification that names the sender and the folder.
 */
package t3.sharing.handlers;

import org.bson.Document;

import app.share.model.ShareOwnerInfo;
import app.share.model.ShareState;
import app.share.model.ShareTargetType;
import t3.sharing.invites.InviteManager;
import t3.sharing.service.ShareService;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;

/** Keeps the invitations to shared folders and tells the user of each one. */
public enum ShareInviteHandler {
	INSTANCE;

	public void setupEventHandler() {
		ShareService.INSTANCE.on(ShareTargetType.INVITATION, ShareState.NEW, this::onInvite);
	}

	private void onInvite(ShareOwnerInfo invitation, Document event) {
		// Stored before the notice is shown, so the invitation is already listed when the user
		// sees it; a repeated "id" replaces the earlier entry.
		InviteManager.INSTANCE.addInvite(event);
		MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, "Shared folder invitation",
				event.getString("from") + " invited you to the shared folder \"" + invitation.getName() + "\".", null, null, true));
	}
}
