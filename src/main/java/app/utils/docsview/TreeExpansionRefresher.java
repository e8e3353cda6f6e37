/*
 * Refreshes the drag host's tree after every expand or collapse, but only while the tree's
 * auto-refresh setting is on.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

class TreeExpansionRefresher implements ITreeViewerListener {
	final DragHost dialog;

	TreeExpansionRefresher(DragHost dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void treeCollapsed(TreeExpansionEvent event) {		
		if ( dialog.tree.isAutoRefresh() )
			dialog.refreshTree();
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		if ( dialog.tree.isAutoRefresh() )
			dialog.refreshTree();
	}
}
