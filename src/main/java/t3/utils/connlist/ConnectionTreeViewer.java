/*
 * Tree viewer that passes a double-clicked row's item to the shared holder for activation.
 */
package t3.utils.connlist;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Tree;

import app.eldanex.gui.RestrictedTreeViewer;

/**
 * The tree viewer of an open-connections panel.
 */
class ConnectionTreeViewer extends RestrictedTreeViewer {
	final TreeViewerHolder holder;

	ConnectionTreeViewer(TreeViewerHolder holder, Tree tree) {
		super(tree);
		this.holder = holder;
		addDoubleClickListener(e -> {
			Object element = ((IStructuredSelection) e.getSelection()).getFirstElement();
			// A double-click on blank space gives no first element and activates nothing; with
			// several rows selected, only the first is passed.
			if (element != null) {
				holder.onItemActivated(element);
			}
		});
	}
}
