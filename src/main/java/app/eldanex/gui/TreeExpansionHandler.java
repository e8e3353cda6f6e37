package app.eldanex.gui;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

import t3.utils.connlist.ConnectingPlaceholder;

/**
 * Connects a connection of the tree when the user expands its not yet connected node.
 */
class TreeExpansionHandler implements ITreeViewerListener {
	final RestrictedTreeViewer viewer;

	TreeExpansionHandler(RestrictedTreeViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		// Only a placeholder starts a connection; expanding other nodes does nothing here.
		if (event.getElement() instanceof ConnectingPlaceholder placeholder) {
			viewer.connectWorkspace(placeholder);
		}
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
	}
}
