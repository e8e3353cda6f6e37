/*
 * Connects drag and drop for a query tree viewer and hands out the drag source and drop target
 * listeners, each given this object. applyChildren sets a bookmark selection's children. Unless
 * replace is set, it first removes the selection's items from the resource repositories.
 * resolveDataNode maps a drop target container to its repository, and cacheKeyOf gives a resource
 * node's cache key.
 */
package app.queries.tree;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;

import t3.eldanex.gui.bookmarks.BookmarkSelection;
import t3.eldanex.gui.resources.ResourceRepositories;
import t3.eldanex.gui.resources.ResourceRepository;
import t3.share.Resources;

public class QueryTreeDragDrop {
    /**
     * Three random lowercase letters, chosen anew for each instance; 'z' + 1 is the exclusive
     * upper bound of ints, so 'z' can occur.
     */
    final String prefix = new Random()
        .ints('a', 'z' + 1)

        .limit(3)

        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
        .toString();
    final TreeViewer viewer;

    public QueryTreeDragDrop(TreeViewer viewer) {
        this.viewer = viewer;
    }

    public DragSourceListener createDragSource() {
        return new TreeDragSource(this);
    }

    public DropTargetListener createDropTarget() {
        return new TreeDropTargetListener(this, viewer,this);
    }

    void applyChildren(BookmarkSelection selectedValue, boolean replace, List children) {
        // Without replace, the selection's current items are converted to resources and removed
        // before the new children are set; a null selection removes an empty list.
        if (!replace) {
            Deque items = new LinkedList<>();
            if (selectedValue != null) {
                items.addAll(selectedValue.getItems());
            }
            ResourceRepositories.removeResources(
                items.stream()

                    .map(Resources::toResource)
                    .toList()
            );
        }

        if (selectedValue != null) {
            selectedValue.setChildren(children);
        }

    }

    static ResourceRepository resolveDataNode(ContainerNode dropTarget) {
        // Local containers map to the local repository and connection containers to their
        // connection's repository; any other container gives null.
        ResourceRepository dataNode = null;
        if (dropTarget instanceof LocalResourcesNode) {
            dataNode = ResourceRepositories.getLocalRepository();
        } else if (dropTarget instanceof ConnectionContainerNode) {
            dataNode = ResourceRepositories.getRepository(((ConnectionContainerNode) dropTarget).getConnection());
        }
        return dataNode;
    }

    static final String SEPARATOR = "_";

    static final boolean verbose = false;

    String cacheKeyOf(TreeNode node) {
        // Null for any node that is not a resource node.
        return node instanceof ResourceNode resNode ? resNode.getCacheKey() : null;
    }

}
