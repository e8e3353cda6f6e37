package app.eldanex.gui;

import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.ViewsNode;

/**
 * Executes context-menu actions against the node of the {@link OpenConnectionsTreeView}
 * through the tree helper of the {@link AppWindow}.
 */
final class TreeNodeActions {

    private final OpenConnectionsTreeView selectionModel;
    private final AppWindow          appWindow;

    TreeNodeActions(OpenConnectionsTreeView selectionModel, AppWindow appWindow) {
        this.selectionModel = selectionModel;
        this.appWindow      = appWindow;
    }

    /**
     * Opens the node whose context menu was invoked.
     * No-op when the node is not a {@link ViewNode}.
     */
    public void openSelectedObject() {
        Object node = selectionModel.getFirstSelected();
        // Only ViewNode items can be opened this way; other nodes are ignored.
        if (node instanceof ViewNode) {
            appWindow.getTreeHelper().open((ViewNode) node);
        }
    }

    /**
     * Reveals the node when it is a {@link RevealTarget}; for a {@link DatabaseNode}
     * or {@link ViewsNode} activates the tree helper instead.
     */
    public void activateSelected() {
        Object node = selectionModel.getFirstSelected();
        // RevealTarget is tested first, so a node that is also a DatabaseNode or ViewsNode gets
        // revealed.
        if (node instanceof RevealTarget) {
            RevealTarget container = (RevealTarget) node;
            appWindow.getTreeHelper().reveal(
                    container.getConnection(),
                    container.getDatabaseName(),
                    container.getName());
        } else if (node instanceof DatabaseNode
                   || node instanceof ViewsNode) {
            appWindow.getTreeHelper().activateCurrent();
        }
    }
}
