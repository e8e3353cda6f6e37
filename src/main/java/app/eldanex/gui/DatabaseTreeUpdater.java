package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.ConnectionTreeNode;
import t3.utils.connlist.DatabaseNode;
import t3.utils.gui.connection.MessageDialogs;

/**
 * Updates the database nodes of the connection tree after databases were added or dropped, and
 * reports failures of those operations.
 */
class DatabaseTreeUpdater extends TreeActionBase {

    DatabaseTreeUpdater(AppWindow appWindow) {
        super(appWindow);
    }

    /** Adds a node for the database under the connection, unless it has one already. */
    public void onDatabaseAdded(ConnectionTreeNode connection, String databaseName) {
        // An existing node for the name makes the call do nothing, so a repeated add does not
        // create a second node.
        if (AppWindow.getShell().isDisposed() || connection.findDatabase(databaseName) != null) return;
        new DatabaseNode(databaseName, connection);
        appWindow.getTreeView().getTreeViewer().refresh(connection);
    }

    public void onAddFailed(Throwable error) {
        MessageDialogs.showException(AppWindow.getShell(), "Add Database", error);
    }

    public void onDatabasesRemoved(List databases) {
        if (AppWindow.getShell().isDisposed()) return;
        // The raw list must hold only DatabaseNode items, or iteration throws ClassCastException.
        for (DatabaseNode database : (List<DatabaseNode>) databases) {
            ConnectionTreeNode connection = database.getConnectionTreeNode();
            // A database without a connection node is skipped, and the rest are still removed.
            if (connection == null) continue;
            connection.removeDatabase(database);
            // The connection is refreshed once per removed database, not once per connection.
            appWindow.getTreeView().getTreeViewer().refresh(connection);
        }
    }

    public void onDropFailed(Throwable error) {
        MessageDialogs.showException(AppWindow.getShell(), "Drop Database", error);
    }
}
