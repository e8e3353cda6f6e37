/*
 * Refreshes the owning popup's tree controller after every expand or collapse in the tree. The
 * refresh is posted with asyncExec, so it runs on a later UI event-loop turn rather than inside
 * the viewer's listener callback.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.widgets.Display;

class TreeRefreshListener implements ITreeViewerListener {
    final ContextPopup owner;

    TreeRefreshListener(ContextPopup owner) {
        this.owner = owner;
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        Display.getDefault().asyncExec(owner.treeController::refresh);
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
        Display.getDefault().asyncExec(owner.treeController::refresh);
    }
}
