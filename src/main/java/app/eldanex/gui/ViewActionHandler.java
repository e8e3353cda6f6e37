package app.eldanex.gui;

import java.util.function.Consumer;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.swt.SwtUtils;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ViewNode;
import t3.utils.connlist.folders.ContainerNode;

/**
 * Handles the creation, update, and refresh of remote views in the connection tree.
 */
class ViewActionHandler {
    private final AppWindow appWindow;

    ViewActionHandler(AppWindow appWindow) {
    	this.appWindow = appWindow;
	}

    /**
     * Adds a view to the connection tree and optionally opens it.
     * 
     * @param ccc The connection and database the view belongs to
     * @param cmd The view definition
     * @param proposed True if the view should be opened afterwards
     */
    public void openView(ConnectionTarget ccc, 
    		ServerCommandFactory cmd, boolean proposed) {
        // A closed main window means there is no tree to update, so nothing is done.
        if (AppWindow.getShell().isDisposed()) {
            return;
        }
        
        MongoServerConnection connection = ccc.getConnection();

        String db = ccc.database();
        
        OpenConnectionsTreeView ocp = this.appWindow.getLayoutManager().getTreeView();
        
        DatabaseNode dn = ocp.getDatabaseNode(connection, db);
        if (dn == null) {
        	return;
        }

        // Only a loaded database node gets the new view node directly
        if (dn.isLoaded()) {
            ViewNode view = new ViewNode(cmd.name, dn.getViewsNode());
            // The tree is refreshed before reveal so the new node exists in the viewer when it is
            // revealed.
            ocp.getTreeViewer().refresh(dn, true);
            ocp.getTreeViewer().update(dn, null);
            ocp.setSelectedItem(view, true);

            // The connection can be null here, so the view is registered only when one exists.
            if (connection != null) {
                connection.addView(dn.getName(), cmd.name);
            }
        }

        this.appWindow.getColours().refreshDatabase(connection, db);

        if (proposed) {
        	this.appWindow.openConnectionViewIn(ccc.getOrigin(),
        			new ActionTarget(connection, db), cmd);
        	
        }
    }
    
    /**
     * Replaces an existing view in the connection tree with its updated
     * definition, loading the database's views first if needed.
     * 
     * @param ccc The connection and database the view belongs to
     * @param cmd The updated view definition
     * @param proposed True if a view definition change event should be published
     */
    public void updateView(ConnectionTarget ccc, ServerCommandFactory cmd, boolean proposed) {
        if (AppWindow.getShell().isDisposed()) {
            return;
        }
        
        MongoServerConnection connection = ccc.getConnection();

        String dbName = ccc.database();

        OpenConnectionsTreeView ocp = this.appWindow.getLayoutManager().getTreeView();
        DatabaseNode dn = ocp.getDatabaseNode(connection, dbName);
        if (dn == null) {
            return;
        }

        // Runs only after the views are present, either at once or from the load callback.
        Consumer<Boolean> logAndNotify = needRefresh -> {
            if (needRefresh) {
                this.refreshTree(dn, ocp);
            }

            ViewNode itemNow = dn.findView(cmd.name);
            // If the view is not found after loading, the tree and connection are left untouched.
            if (itemNow == null) {
                return;
            }

            // The old node and the registration are removed before the new definition is added, so
            // the view is never listed twice.
            itemNow.remove();
            // Unlike openView, this assumes a non-null connection.
            connection.removeView(dbName, cmd.name);
            connection.addView(dbName, cmd.name);
            new ViewNode(cmd.name, dn.getViewsNode());

            ocp.getTreeViewer().refresh(dn, true);
            ocp.getTreeViewer().update(dn, null);

            if (proposed) {
                GuiEvents.publish(new ViewReportRequest(this.appWindow, 
                		ccc.getOrigin(), dbName, cmd, connection), EventType.VIEW_DEFINITION_CHANGED);
            }
        };

        Consumer<Throwable> handleRefreshError = ce -> {
            MessageDialogs.showErrorDialog(AppWindow.getShell()
                    , "Update Operation Failed", "Failed to retrieve the view");
        };

        if (dn.isLoaded()) {
            // No refresh is needed because the tree already shows the loaded containers.
            logAndNotify.accept(false);
        } else {
            // The callback gets null on success and the error otherwise; on error the tree is left
            // unchanged.
            connection.loadViews(dbName, (Throwable ce) -> {
                if (ce != null) {
                    handleRefreshError.accept(ce);
                    return;
                } else {
                    logAndNotify.accept(true);
                }
            });
        }
    }
    
    /**
	 * Refreshes the container nodes of a database node while the tree is not disposed.
	 */
	private void refreshTree(DatabaseNode dbNode, OpenConnectionsTreeView ocp) {
        dbNode.forEachContainer(cn -> {
            // Checked for each container because the tree may be disposed by the time an
            // asynchronous load finishes.
            if (!SwtUtils.isDisposed(ocp.getTreeViewer().getTree())) {
                ocp.getTreeViewer().refresh(cn, true);
            }
        });
	}
}
