package t3.share.ui;

import java.util.List;

import org.bson.Document;

import t3.share.QuickShare;
import t3.sharing.client.QuickShareService;
import t3.sharing.folders.SharedFoldersService;
import t3.sharing.invites.InviteManager;

/**
 * Answers all waiting invitations at once: the quick shares received, or the invitations to shared
 * folders.
 */
public enum InvitationService {
	INSTANCE;

	public void declineAllQuickShareInvitations() {
		// Copied first, because answering may change the list being walked.
		for (QuickShare quickShare : List.copyOf(QuickShareService.INSTANCE.getQuickShares())) {
			QuickShareService.INSTANCE.answer(quickShare, false);
		}
	}

	public void acceptAllSharedFolderInvitations() {
		answerAll(true);
	}

	public void declineAllSharedFolderInvitations() {
		answerAll(false);
	}

	private void answerAll(boolean accept) {
		for (Document invite : InviteManager.INSTANCE.getInvites()) {
			// Answers are not checked, so the cache is marked outdated even when some of them
			// failed.
			QuickShareService.INSTANCE.answerInvitation(invite.getString("id"), accept);
		}
		// Accepted invitations bring new shared folders.
		SharedFoldersService.INSTANCE.setCacheOutdated();
	}
}
