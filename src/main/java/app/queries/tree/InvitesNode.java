/*
 * Lists the user's shared-folder invites as a tree folder with one InviteSource per invite
 * document, rebuilt on each refresh.
 */
package app.queries.tree;

import org.bson.Document;

import t3.sharing.invites.InviteManager;
import t3.utils.gui.icons.IconKey;

/** The invitations to shared folders the user has received, as a folder of the resource tree. */
public class InvitesNode extends NamedNode implements NodeVisitable {

	public InvitesNode() {
		super("Shared folder invites");
		// The list is filled at construction, so the name shows its count right away.
		refresh();
	}

	@Override
	public void refresh() {
		// Locks the same list that NamedNode's readers lock, so a reader never sees it
		// half-rebuilt.
		synchronized (children) {
			children.clear();
			for (Document invite : InviteManager.INSTANCE.getInvites()) {
				children.add(new InviteSource(invite, this));
			}
		}
	}

	@Override
	public String getName() {
		// The count comes from a copy of the list, e.g. "Shared folder invites (2)".
		return super.getName() + " (" + getChildren().size() + ")";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.TeamShareInviteFolder;
	}

	@Override
	public boolean isMyResources() {
		return false;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitInvitesNode(this);
	}
}
