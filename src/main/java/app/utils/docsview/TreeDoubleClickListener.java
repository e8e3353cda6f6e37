/*
 * Handles double-clicks in the document tree through the tree controller. The first selected
 * element is toggled between expanded and collapsed, pending expansion state is flushed, and a
 * MoreItem node loads a bigger page of its document's children. All of this runs inside
 * treeController.execute, not directly in the event handler.
 */
package app.utils.docsview;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

import t3.utils.document.DocumentNode;

class TreeDoubleClickListener implements IDoubleClickListener {

    final DragHost treeController;

    TreeDoubleClickListener( DragHost treeController ) {
        this.treeController = treeController;
    }

    @Override
    public void doubleClick(DoubleClickEvent event) {
        IStructuredSelection selection = (IStructuredSelection) event.getSelection();
        if( selection == null || selection.isEmpty() ) {
            return;
        }
        /**
         * Get first element.
         */
        Object first = selection.getFirstElement();

        /**
         * Perform an expand or a collapse of this tree cell.
         */
        treeController.execute( () -> {
            // Leaf nodes are not toggled, but the flush and MoreItem steps below still run for
            // them.
            if( ((ITreeContentProvider)treeController.viewer.getContentProvider()).hasChildren(first) ) {
                if (treeController.viewer.getExpandedState(first)) {
                    // Collapsing closes all levels so that nested children close too, while
                    // expanding below opens only one level.
                    treeController.viewer.collapseToLevel(first, TreeViewer.ALL_LEVELS);
                    treeController.setExpanded( (DocumentNode)first, false );
                } else {
                    treeController.viewer.expandToLevel(first, 1);
                    treeController.onExpanded((DocumentNode) first);
                }
            }

            /**
             * Flush pending state changes.
             */
            if(treeController.isStateDirty()) {
                treeController.flush();
            }

            /**
             * This is a more items node, meaning that this would
             * load the more children and refresh the tree.
             */
            if(first instanceof MoreItem) {
              MoreItem mi = (MoreItem) selection.getFirstElement();
              // The resume node is read before the page grows, so that once refresh has rebuilt
              // the children the selection can move to that node and reveal it.
              DocumentNode model = mi.getResumeAt();
              mi.growPageSize();
              treeController.viewer.refresh(mi.getDocument());
              if( model != null ) {
                  treeController.viewer.setSelection(new StructuredSelection(model),true);
              }
            }
        });
    }
}
