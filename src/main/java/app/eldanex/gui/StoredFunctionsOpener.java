package app.eldanex.gui;

import org.eclipse.swt.widgets.TreeItem;

import t3.eldanex.gui.storedfunctions.FunctionManagerPanel;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.ObjectNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.folders.FunctionsNode;
import t3.utils.connlist.folders.SystemCollectionsNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.DTabFolder;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabItem;
import t3.utils.logging.TelemetryReporter;

/**
 * Handles opening the stored-functions editor for a selected tree node.
 */
final class StoredFunctionsOpener
{
    private StoredFunctionsOpener() {
        // utility class
    }

    /**
     * Opens the stored-functions panel for the first selected node held by the given window.
     *
     * @param appWindow the window that owns the selected tree node
     * @return the opened stored-functions panel, or {@code null} if nothing was opened
     */
    static FunctionManagerPanel openSelectedFunctions(final AppWindow appWindow) {
        TreeItem[] selection = appWindow.getLayoutManager().getTreeView().getSelectedItems();
        // Only the first selected item is used when several are selected.
        if (AppWindow.hasNoSelection(selection)) {
            return null;
        }
        return openStoredFunctions(appWindow, selection[0].getData());
    }

    /**
     * Opens the stored-functions panel for the database associated with the given tree node.
     * Does nothing if the node is not one that belongs to a database.
     *
     * @param appWindow the window that hosts the new tab
     * @param data the tree node the user right-clicked, selected or double-clicked
     * @return the opened stored-functions panel, or {@code null} if nothing was opened
     */
    static FunctionManagerPanel openStoredFunctions(
            final AppWindow appWindow,
            final Object data) {
        if (null == data) {
            return null;
        }

        // Each supported node type resolves to its owning database. Anything else, including
        // unknown node types, opens nothing and logs no telemetry.
        final DatabaseNode databaseNode;
        if (data instanceof DatabaseNode) {
            databaseNode = (DatabaseNode)data;
        } else if (data instanceof SystemCollectionsNode) {
            databaseNode = ((SystemCollectionsNode)data).getDatabaseNode();
        } else if (data instanceof CollectionNode) {
            databaseNode = ((CollectionNode)data).getDatabaseNode();
        } else if (data instanceof FunctionsNode) {
            databaseNode = ((FunctionsNode)data).getDatabaseNode();
        } else if (data instanceof ObjectNode) {
            databaseNode = ((ObjectNode)data).getDatabaseNode();
        } else {
            return null;
        }

        // Telemetry is logged only when a tab is actually going to be created.
        TelemetryReporter.INSTANCE.logOpenedStoredJsManager();

        MongoServerConnection conn = databaseNode.getConnectionNode().getConnection();
        TabFolderManager tf = appWindow.getTabFolder();
        DTabFolder info = tf.getActiveFolder();
        // The tab is created in the tab folder's current content parent and then shown.
        final TabItem tabItem = tf.createTab(info);
        tabItem.setShowClose(true);
        tabItem.setText("Stored Functions: " + databaseNode.getName());

        FunctionManagerPanel functionMgr =
                FunctionManagerPanel.create(
                        info,
                        appWindow,
                        conn,
                        databaseNode.getName());
        tabItem.setControl(functionMgr);
        tf.showTab(tabItem);
        return functionMgr;
    }
}
