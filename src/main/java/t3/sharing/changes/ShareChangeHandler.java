package t3.sharing.changes;

import org.bson.Document;

import t3.sharing.service.ShareService;
import t3.utils.gui.dialogs.notifications.MessageSeverity;
import t3.utils.gui.dialogs.notifications.Notification;
import t3.utils.gui.panels.NotificationStyle;

/** Tells the user when a team member changes something in a shared folder. */
public enum ShareChangeHandler {
	INSTANCE;

	public void setupEventHandler() {
		ShareService.INSTANCE.on("change", this::onChange);
	}

	private void onChange(Document event) {
		MessageSeverity.INSTANCE.show(new Notification(NotificationStyle.INFO, "Shared folder changed",
				event.getString("from") + " changed \"" + event.getString("item") + "\" in the shared folder \"" + event.getString("folder") + "\".", null, null, false));
	}
}
