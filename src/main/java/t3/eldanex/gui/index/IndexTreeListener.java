/*
 * Both callbacks defer saving the expanded names to a later turn of the UI event loop, so the save
 * reads the tree once the current event has finished. The disposal check covers a tab closed
 * before that task runs.
 */
package t3.eldanex.gui.index;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;

/** Remembers which indexes are expanded, so a refresh keeps them open. */
class IndexTreeListener implements ITreeViewerListener {

	final IndexManagerTab tab;

	IndexTreeListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		tab.getDisplay().asyncExec(() -> {
			if (!tab.isDisposed()) {
				tab.saveExpandedNames();
			}
		});
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		tab.getDisplay().asyncExec(() -> {
			if (!tab.isDisposed()) {
				tab.saveExpandedNames();
			}
		});
	}
}
