/*
 * Keeps the starred section at the top of the connection tree in step with an item's starred flag.
 * Both methods read the StarredItemsNode from the tree's first item and find the ConnectionFolder
 * for the item's connection node. After changing that folder, they refresh and update both the
 * starred node and the connection node so both parts of the tree are redrawn.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.widgets.Tree;

import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionFolder;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.BaseConnectionTreeViewer;
import t3.utils.connlist.StarredItemsNode;

class TreeStateUpdater {

    private final Tree tree;
    private final BaseConnectionTreeViewer viewer;

    TreeStateUpdater(Tree tree, BaseConnectionTreeViewer viewer) {
        this.tree = tree;
        this.viewer = viewer;
    }

    void attachSelection(ColorableItem item) {
        // The flag is set before the null-node check, so an item without a connection node is
        // marked starred but never filed in a folder.
        item.setStarred(true);

        // The first tree item's data must be a StarredItemsNode; otherwise this cast throws.
        StarredItemsNode refSelectedScope = ((StarredItemsNode) tree.getItem(0).getData());
        ConnectionTreeNode node = item.getConnectionNode();
        if (node == null) {
            return;
        }
        ConnectionFolder folder = null;
        // Folders are matched by equals on their connection node, so each connection maps to at
        // most the first matching folder.
        for (ConnectionFolder scopeItem : refSelectedScope.getFolders()) {
            if(scopeItem.getConnectionNode().equals(node)) {
                folder = scopeItem;
                break;
            }
        }
        if(folder == null) {
            folder = new ConnectionFolder(refSelectedScope, node);
        }
        folder.addChild(item);
        viewer.refresh(refSelectedScope, true);
        viewer.update(refSelectedScope, null);
        viewer.refresh(node, true);
        viewer.update(node, null);
    }

    void detachSelection(ColorableItem item) {
        // As in attachSelection, the flag is cleared even when the item has no connection node and
        // the method returns early.
        item.setStarred(false);

        StarredItemsNode refSelectedScope = ((StarredItemsNode) tree.getItem(0).getData());
        ConnectionTreeNode node = item.getConnectionNode();
        if (node == null) {
            return;
        }
        ConnectionFolder folder = null;
        for (ConnectionFolder scopeItem : refSelectedScope.getFolders()) {
            if(scopeItem.getConnectionNode().equals(node)) {
                folder = scopeItem;
                break;
            }
        }
        // An item filed under no folder has nothing to remove, and no refresh is done.
        if(folder == null) {
            return;
        }
        folder.removeChild(item);
        // A folder left without children is removed, so the starred section keeps no empty
        // connection groups.
        if(folder.getChildren().isEmpty()) {
            refSelectedScope.removeFolder(folder);
        }
        viewer.refresh(refSelectedScope, true);
        viewer.update(refSelectedScope, null);
        viewer.refresh(node, true);
        viewer.update(node, null);
    }
}
