/*
 * Drag source for the query tree. dragStart collects a cache key for each selected node and
 * cancels the drag unless all nodes share one class and each has a key. dragSetData then sends the
 * keys as text joined by "_" after the viewer's prefix, so prefix "q" with keys "a" and "b" gives
 * "q_a_b".
 */
package app.queries.tree;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.TextTransfer;

class TreeDragSource extends DragSourceAdapter {
    final List selectedTexts = new ArrayList<>();

    final QueryTreeDragDrop viewer;

    TreeDragSource(QueryTreeDragDrop viewer) {
        this.viewer = viewer;
    }

    @Override
    public void dragStart(DragSourceEvent event) {
        TreeNode previous = null;
        selectedTexts.clear();
        for (TreeNode treeNode : (List<TreeNode>) (List) viewer.viewer.getStructuredSelection().toList()) {
            String text = viewer.cacheKeyOf(treeNode);

            // Mixed-type selections and items without text cancel the drag.
            if (previous != null && !previous.getClass().equals(treeNode.getClass()) || text == null) {
                selectedTexts.clear();
                event.doit = false;
                return;
            }

            selectedTexts.add(text);
            previous = treeNode;
        }
        // An empty selection also cancels the drag.
        event.doit = !selectedTexts.isEmpty();
    }

    @Override
    public void dragSetData(DragSourceEvent event) {
        if (TextTransfer.getInstance().isSupportedType(event.dataType)) {
            // Reads the keys kept from dragStart, so dragSetData depends on that call having
            // filled selectedTexts.
            event.data = (viewer.prefix + "_" + String.join("_", selectedTexts));
        }
    }
}
