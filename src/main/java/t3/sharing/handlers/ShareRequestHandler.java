package t3.sharing.handlers;

import org.bson.Document;

import app.share.model.ShareOwnerInfo;
import app.share.model.ShareState;
import app.share.model.ShareTargetType;
import t3.sharing.service.ShareService;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;

/** Tells the user when someone asks for access to (an invitation to) one of the user's shared folders. */
public enum ShareRequestHandler {
	INSTANCE;

	public void setupEventHandler() {
		// A request for access arrives as a FOLDER event in the INVITATION state.
		ShareService.INSTANCE.on(ShareTargetType.FOLDER, ShareState.INVITATION, this::onRequest);
	}

	private void onRequest(ShareOwnerInfo folder, Document event) {
		// "from" is read from the raw event. When it is missing, the text shows "null".
		MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, "Access request",
				event.getString("from") + " asked for access to the shared folder \"" + folder.getName() + "\".", null, null, true));
	}
}
