/*
 * Maps the connection-tree selection to window actions. Each public method reads the first or the
 * single selected node, branches on its node type, and calls an AppWindow opener, SearchDialog or
 * the node actions with the connection, database and collection taken from that node. When the
 * selection doesn't fit, most methods show an info dialog parented on the tree's shell and give
 * focus back to the tree.
 */
package app.eldanex.gui;

import org.eclipse.swt.widgets.Tree;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.query.AggregationEditor;
import t3.eldanex.gui.search.SearchDialog;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ColorableItem;
import t3.utils.connlist.ConnectionGroup;
import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.RevealTarget;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.ContainerNode;

/**
 * A manager for events triggered on the connection tree view.
 */
public final class TreeActionHandler {
    private final OpenConnectionsTreeView connectionTree;
    private final AppWindow appWindow;
    private final TreeEventRouter nodeActions;
    /**
     * Used only as the parent shell for info dialogs and as the control that gets focus back after
     * one is shown.
     */
    private final Tree treeWidget;

    TreeActionHandler(final OpenConnectionsTreeView connectionTree0, final AppWindow appWindow0,
                      final TreeEventRouter nodeActions0, final Tree treeWidget0) {
        connectionTree = connectionTree0;
        appWindow = appWindow0;
        nodeActions = nodeActions0;
        treeWidget = treeWidget0;
    }

    /**
     * Pass the first selected object in the connection tree to the node actions.
     */
    public void deleteSelection() {
        final Object ti = connectionTree.getFirstSelected();
        // With nothing selected this is a no-op; otherwise the object goes to the node actions
        // whatever its type.
        if (ti == null) {
            return;
        }
        nodeActions.onEvent(ti);
    }

    // open a new Aggregation Editor for the selected collection or view.
    public void openAggregationEditor(final String initialText) {
        final Object ti = connectionTree.getSingleSelected();
        if (!(ti instanceof CollectionNode) && !(ti instanceof ViewNode)) {
            MessageDialogs.showInfo(treeWidget.getShell(), "Aggregation Editor",
                    "Please select a collection or view in the connection tree in the left-hand pane.");
            treeWidget.setFocus();
            return;
        } else if (((RevealTarget) ti).isSelected()) {
            return;
        } else {
            final MongoServerConnection conn = ((RevealTarget) ti).getConnection();
            // Opens in the current tab folder with a ConnectionGroup of the node's connection,
            // database and name; the view and collection cases share this path through
            // RevealTarget.
            appWindow.openDataTabMode(appWindow.getTabFolder().getCurrentInfo(), new ConnectionGroup(conn,
                    ((RevealTarget) ti).getDatabaseName(), ((RevealTarget) ti).getName(), null), true, initialText);
            return;
        }
    }

    // copy an aggregation script to a new aggregation editor.
    public void copyQueryToAggregation(final AggregationEditor aggrScript,
                                       final String initialText) {
        final AggregationEditor editor = appWindow.openDataTab(appWindow.getTabFolder().getCurrentInfo(),
                new ConnectionGroup(aggrScript.getConnection(), aggrScript.getDatabaseName(),
                        aggrScript.getCollectionName(), null), initialText);
        // A null editor ends the copy, and a failure inside copyQuery is logged instead of being
        // propagated.
        if (editor == null) {
            return;
        }
        try {
            editor.copyQuery(null, aggrScript);
        } catch (final Exception ex) {
            Logger.error(ex, "Cannot copy query to Aggregation Editor: ");
        }
    }

    // open the map-reduce tab for the Current selection
    public void openMapReduce() {
        final Object selected = connectionTree.getFirstSelected();
        DatabaseNode dbNode = null;
        String dbCollName = null;
        // A database node or a container node gives a database-wide map-reduce with a null
        // collection name; only a collection node also sets dbCollName.
        if (selected instanceof DatabaseNode) {
            dbNode = (DatabaseNode) selected;
        } else if (selected instanceof ContainerNode) {
            dbNode = ((ContainerNode) selected).getDatabaseNode();
        } else if (selected instanceof CollectionNode) {
            dbCollName = ((CollectionNode) selected).getName();
            dbNode = ((CollectionNode) selected).getDatabaseNode();
        } else {
            MessageDialogs.showInfo(treeWidget.getShell(), "Map-Reduce Tab",
                    "Please select a database or collection in the connection tree in the left-hand pane.");
            treeWidget.setFocus();
            return;
        }
        appWindow.openMapReduce(appWindow.getTabFolder().getCurrentInfo(), new ConnectionGroup(dbNode.getConnection(),
                dbNode.getName(), dbCollName, null), MapReduceSpec.empty());
    }

    // open an IntelliShell
    public void openIntelliShell(final DTabFolder ikg, final String initialQueue) {
        final Object selected = connectionTree.getFirstSelected();
        // Only a null selection gets the message; any other object goes on to openIntelliShellFor.
        if (selected == null) {
            MessageDialogs.showInfo(treeWidget.getShell(), "IntelliShell",
                    "Please select a server, database, collection, or view in the connection tree in the left-hand pane.");
            treeWidget.setFocus();
            return;
        }
        openIntelliShellFor(selected, ikg, initialQueue);
    }

    // resolve the target of the selected node and open the IntelliShell for it.
    void openIntelliShellFor(final Object selected, final DTabFolder ikg, final String initialQueue) {
        // Only ColorableItem selections open a shell; any other type falls through without a
        // message. The database, collection and target come from ObjectTargetResolver, and the
        // colour is passed as a method reference rather than a value.
        if (selected instanceof ColorableItem) {
            final ColorableItem objNode = (ColorableItem) selected;
            final MongoServerConnection conn = objNode.getConnection();
            final IntelliShellTarget target = ObjectTargetResolver.describeTarget(objNode);
            appWindow.runWith(ikg, ActionCallbacks
                    .forDatabase(conn, target.getDatabaseName())
                    .withCollection(target.getCollectionName(), target.getDisplayKey())
                    .withTarget(target.getTarget())
                    .withColor(objNode::getColor), initialQueue);
            return;
        }
    }

    // open a SQL Tab.
    public void openSqlTab(final DTabFolder ikg, final String initialQuery) {
        final Object selected = connectionTree.getSingleSelected();
        // Collections and views get a collection-level SQL tab, while container and database nodes
        // get a database-level one with a null collection name.
        if ((selected instanceof CollectionNode) || (selected instanceof ViewNode)) {
            if (((RevealTarget) selected).isSelected()) {
                return;
            }
            final RevealTarget target = (RevealTarget) selected;
            appWindow.openSqlTab(ikg, new ConnectionGroup(target.getConnection(), target.getDatabaseName(),
                    target.getName(), null), initialQuery);
        } else if (selected instanceof ContainerNode) {
            final ContainerNode containerNode = (ContainerNode) selected;
            appWindow.openSqlTab(ikg, new ConnectionGroup(containerNode.getConnection(),
                    containerNode.getDatabaseName(), null, null), initialQuery);
        } else if (selected instanceof DatabaseNode) {
            final DatabaseNode dbNode = (DatabaseNode) selected;
            appWindow.openSqlTab(ikg, new ConnectionGroup(dbNode.getConnection(),
                    dbNode.getName(), null, null), initialQuery);
        } else {
            MessageDialogs.showInfo(treeWidget.getShell(), "SQL Tab",
                    "Please select a database, collection, or view in the connection tree in the left-hand pane.");
            treeWidget.setFocus();
            return;
        }
    }

    // open a SQL Tab, in the Current Tab Folder.
    public void openSqlTabInCurrent(final String initialText) {
        // Uses the current tab folder as the destination.
        openSqlTab(appWindow.getTabFolder().getCurrentInfo(), initialText);
        return;
    }

    // open the Search Dialog.
    public void openSearchDialog() {
        searchIn(appWindow.getTabFolder().getCurrentInfo());
    }

    // open the Search Dialog.
    public void searchIn(final DTabFolder appPanel) {
        final Object selected = connectionTree.getSingleSelected();
        // Checks run in this order, so a ConnectionTreeNode searches the whole server (null
        // database and collection), container and database nodes search one database, and a
        // collection node searches that collection.
        if (selected instanceof ConnectionTreeNode) {
            SearchDialog.open(appPanel, ((ConnectionTreeNode) selected).getConnection(),
                    null, null);
        } else if (selected instanceof ContainerNode) {
            SearchDialog.open(appPanel, ((ContainerNode) selected).getConnection(),
                    ((ContainerNode) selected).getDatabaseName(), null);
        } else if (selected instanceof DatabaseNode) {
            SearchDialog.open(appPanel, ((DatabaseNode) selected).getConnection(),
                    ((DatabaseNode) selected).getName(), null);
        } else if (selected instanceof CollectionNode) {
            SearchDialog.open(appPanel, ((CollectionNode) selected).getConnection(),
                    ((CollectionNode) selected).getDatabaseName(),
                    ((CollectionNode) selected).getName());
        } else {
            MessageDialogs.showInfo(treeWidget.getShell(), "Search in...",
                    "Please select a connection/database/collection in the connection tree in the left-hand pane.");
            treeWidget.setFocus();
            return;
        }
    }
}
