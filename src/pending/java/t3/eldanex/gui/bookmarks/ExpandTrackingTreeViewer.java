/*
 * TreeViewer that forwards each expand and collapse of a TreeNode item to the owner's bookmark
 * tree before the standard handling runs. It also drops refresh calls while the owner's
 * refreshBlocked flag is set.
 */
package t3.eldanex.gui.bookmarks;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

import app.queries.tree.TreeNode;

/**
 * Tree viewer that reports the expansion and collapse of {@link TreeNode}s
 * to the bookmark tree.
 *
 */
class ExpandTrackingTreeViewer extends TreeViewer
{
	final ConnectionCapabilities owner;

	ExpandTrackingTreeViewer(ConnectionCapabilities owner, Tree tree) {
		super(tree);
		this.owner = owner;
	}

	@Override
	protected void handleTreeExpand(TreeEvent event) {
		Widget item = event.item;
		if (item instanceof TreeItem) {
			Object data = ((TreeItem) item).getData();
			if (data instanceof TreeNode) {
				TreeNode bn = (TreeNode) data;
				owner.bookmarkTree.expand(bn);
			}
		}
		// bookmarkTree is told about the node first, then the base class handles the widget event;
		// items whose data is not a TreeNode skip straight to the base class.
		super.handleTreeExpand(event);
	}

	@Override
	protected void handleTreeCollapse(TreeEvent event) {
		Widget item = event.item;
		if (item instanceof TreeItem) {
			Object data = ((TreeItem) item).getData();
			if (data instanceof TreeNode) {
				TreeNode bn = (TreeNode) data;
				owner.bookmarkTree.collapse(bn);
			}
		}
		super.handleTreeCollapse(event);
	}

	@Override
	public void refresh() {
		// While refreshBlocked is true, refresh calls are dropped rather than queued, so changes
		// made meanwhile appear only after a later refresh.
		if (owner.refreshBlocked)
			return;
		super.refresh();
	}
}
