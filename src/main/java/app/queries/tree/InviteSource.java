/*
 * Shows one invitation to a shared folder as a leaf of the resource tree, built from a BSON
 * document with the keys from, folder and id. Accepting and declining both go through answer,
 * which sends the reply off the calling thread. A successful reply marks the shared-folder cache
 * outdated, and a failed one warns the user on the UI thread.
 */
package app.queries.tree;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;

import app.eldanex.gui.AppWindow;
import t3.sharing.client.QuickShareService;
import t3.sharing.folders.SharedFoldersService;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.icons.IconKey;
import t3.utils.swt.SwtUtils;

/** One invitation to a shared folder: it can be reviewed, accepted or declined. */
public class InviteSource extends TreeNode implements NodeVisitable {

	/**
	 * Read through the from, folder and id keys.
	 */
	private final Document invite;

	public InviteSource(Document invite, TreeNode parent) {
		super(parent);
		this.invite = invite;
	}

	/**
	 * The dialog is opened through runOnUiThread, so this method may be called from any thread.
	 */
	public void showQuickShareDetails() {
		SwtUtils.runOnUiThread(() -> MessageDialogs.showInfo(AppWindow.getShell(), "Shared folder invite",
				invite.getString("from") + " invited you to the shared folder \"" + invite.getString("folder") + "\"."));
	}

	public void acceptQuickShare() {
		answer(true);
	}

	public void declineQuickShare() {
		answer(false);
	}

	private void answer(boolean accept) {
		// The reply runs on the common fork-join pool, and its boolean result says whether the
		// answer was taken.
		CompletableFuture.supplyAsync(() -> QuickShareService.INSTANCE.answerInvitation(invite.getString("id"), accept))
				.thenAccept(done -> {
					if (done) {
						SharedFoldersService.INSTANCE.setCacheOutdated();
					} else {
						// The callback runs off the UI thread, so the warning is routed back
						// through runOnUiThread.
						SwtUtils.runOnUiThread(() -> MessageDialogs.showWarning(AppWindow.getShell(), "Shared folder invite",
								"The invite could not be " + (accept ? "accepted" : "declined") + ". Please try again later."));
					}
				});
	}

	@Override
	public void refresh() {
	}

	@Override
	public String getName() {
		return invite.getString("folder") + " (from " + invite.getString("from") + ")";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.TeamSharingFolder;
	}

	@Override
	public boolean hasChildren() {
		// An invite has no children, so the tree never expands it.
		return false;
	}

	@Override
	public Collection getChildren() {
		return List.of();
	}

	@Override
	public boolean isResource() {
		return false;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitInviteSource(this);
	}
}
