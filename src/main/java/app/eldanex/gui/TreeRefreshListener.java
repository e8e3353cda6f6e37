/*
 * Tree listener that, on each expand or collapse, schedules the tree view's notifyStateChanged
 * through the display's asyncExec instead of calling it directly.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;

class TreeRefreshListener implements TreeListener {
    final OpenConnectionsTreeView treeView;

    TreeRefreshListener(OpenConnectionsTreeView treeView) {
        this.treeView = treeView;
    }

    public void treeCollapsed(TreeEvent treeEvent) {
        // asyncExec queues the call on the UI thread, so it runs after this event handler has
        // returned.
        treeView.tree.getDisplay().asyncExec(treeView::notifyStateChanged);
    }

    public void treeExpanded(TreeEvent treeEvent) {
        treeView.tree.getDisplay().asyncExec(treeView::notifyStateChanged);
    }
}
