package t3.eldanex.gui.bookmarks;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

/**
 * Callback to expansion events of the tree viewer.
 *
 */
class TreeExpandListener implements ITreeViewerListener
{
	final BaseDialog owner;

	TreeExpandListener(BaseDialog owner) {
		this.owner = owner;
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		// Only expansion is forwarded; collapse needs no action.
		owner.onExpand(event.getElement());
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		// Nothing to do here...
	}
}
