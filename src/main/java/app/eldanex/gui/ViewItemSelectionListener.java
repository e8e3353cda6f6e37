/*
 * Handles the view-operations menu command by opening operations for either the tree's selected
 * item or the active tab. With the tree focused, the drop handler opens the selected tab.
 * Otherwise, when the active tab's content is a ConnectionInfo, its connection, database and
 * collection are passed to openCurrentOperations together with that tab.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connlist.ConnectionGroup;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.TabFolderManager;
import t3.utils.swt.tabs.TabContent;

class ViewItemSelectionListener extends SelectionAdapter {

    final DatabaseMenuBuilder context;

    ViewItemSelectionListener(DatabaseMenuBuilder context) {
        this.context = context;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        // With the connection tree focused, the operations of its selected item are opened;
        // otherwise those of the active tab's connection.
        if (context.appWindow.getTreeView().hasTreeFocus()) {
            context.appWindow.getTreeView().dropHandler.openSelectedTab();
        }
        else {
            ConnectionInfo connectionInfo;
            // The supplier's result is cast to TabFolderManager; content that is not
            // ConnectionInfo leads to no action.
            TabContent tabContent = ((TabFolderManager)context.connectionSupplier.get()).getContent();
            if (tabContent instanceof ConnectionInfo) {
                connectionInfo = (ConnectionInfo) tabContent;
                // The supplier is called again for the target tab, and the fourth value of the
                // ConnectionGroup is left null.
                context.appWindow.openCurrentOperations((TabFolderManager)context.connectionSupplier.get(),
                        new ConnectionGroup(connectionInfo.getConnection(), connectionInfo.getDatabase(), connectionInfo.getCollection(), null));
            }
        }
    }
}
