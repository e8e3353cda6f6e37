/*
 * Registers with the share service for deleted-folder events and shows an informational
 * notification naming each removed folder; nothing is heard until setupEventHandler has run.
 */
package t3.sharing;

import org.bson.Document;

import app.share.model.ShareOwnerInfo;
import app.share.model.ShareState;
import app.share.model.ShareTargetType;
import t3.sharing.service.ShareService;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;

/** Tells the user when a shared folder is no longer shared with them. */
public enum ShareListener {
	INSTANCE;

	public void setupEventHandler() {
		// Each call adds one more handler to the FOLDER/DELETED list, so calling this twice shows
		// every removal twice.
		ShareService.INSTANCE.on(ShareTargetType.FOLDER, ShareState.DELETED, this::onRemoved);
	}

	private void onRemoved(ShareOwnerInfo folder, Document event) {
		MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, "Shared folder removed",
				"The shared folder \"" + folder.getName() + "\" is no longer shared with you.", null, null, false));
	}
}
