package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.connlist.ConnectionGroup;
import t3.utils.swt.tabs.ConnectionInfo;
import t3.utils.swt.tabs.ConnectionManager;
import t3.utils.swt.tabs.TabContent;

class ViewItemSelectionListener extends SelectionAdapter {

    final DatabaseMenuBuilder context;

    ViewItemSelectionListener(DatabaseMenuBuilder context) {
        this.context = context;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        // A pending drag-and-drop is completed instead of opening the connection item.
        if (context.appWindow.getTreeView().isDropPending()) {
            context.appWindow.getTreeView().dropHandler.completeDrop();
        }
        else {
            ConnectionInfo connectionInfo;
            TabContent tabContent = ((ConnectionManager)context.connectionSupplier.get()).getContent();
            // Only tabs showing connection content open an item; other tab contents do nothing.
            if (tabContent instanceof ConnectionInfo) {
                connectionInfo = (ConnectionInfo) tabContent;
                // The supplier is called again, so the opened tab is whatever is active at this
                // moment.
                context.appWindow.openConnectionItem((ConnectionManager)context.connectionSupplier.get(),
                        new ConnectionGroup(connectionInfo.getConnection(), connectionInfo.getDatabase(), connectionInfo.getCollection(), null));
            }
        }
    }
}
