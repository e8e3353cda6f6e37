/*
 * When a row in the left tree is selected, marks the left view as active and, if the row's node
 * has a linked node, has the panel select the matching item among the right tree's items.
 */
package app.docs.compare.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Tree;

import t3.utils.document.DocumentNode;

class TreeItemSelectionAdapter extends SelectionAdapter {

    final ComparisonPanel panel;


    TreeItemSelectionAdapter( ComparisonPanel panel ) {
        this.panel = panel;
    }


    @Override
    // Highlight counterpart node
    public void widgetSelected(final SelectionEvent e) {
        // The left view becomes active before any check, even for selection events without an
        // item.
        panel.activeView =   panel.leftView;

        if (e.item != null) {

            final Object element = e.item.getData();

            if (element instanceof DocumentNode) {
                final DocumentNode selectedNode = ((DocumentNode) element).getLinkedNode();
                if (selectedNode != null) {
                    final Tree tree =  panel.rightView.getTreeView().getTree();
                    panel.selectMatchingItem(tree.getItems(), selectedNode, tree);
                }
            }
        }

    }

}
