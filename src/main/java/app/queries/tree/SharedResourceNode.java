package app.queries.tree;

import t3.share.QuickShare;
import t3.sharing.client.QuickShareService;
import t3.utils.gui.icons.IconKey;

/** The resources other users quick-shared with the user, waiting for an answer, as a folder of the resource tree. */
public class SharedResourceNode extends NamedNode implements NodeVisitable {

	public SharedResourceNode() {
		super("Quick Share invites");
		refresh();
	}

	@Override
	public void refresh() {
		// Each quick share makes its own node, with this node as parent, and they are rebuilt
		// under the children lock. Filling the list in the constructor makes the count ready at
		// once.
		synchronized (children) {
			children.clear();
			for (QuickShare quickShare : QuickShareService.INSTANCE.getQuickShares()) {
				children.add(quickShare.createNode(this));
			}
		}
	}

	@Override
	public String getName() {
		// The count is read on each call.
		return super.getName() + " (" + getChildren().size() + ")";
	}

	@Override
	public IconKey getIcon() {
		return IconKey.QuickShareInviteFolder;
	}

	@Override
	public boolean isMyResources() {
		return false;
	}

	@Override
	public void accept(NodeVisitor visitor) {
		visitor.visitSharedResource(this);
	}
}
