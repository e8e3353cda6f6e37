/*
 * Selection listener that tells the owning tree menu builder's context to refresh its connections
 * each time the widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OwnerSelectionListener extends SelectionAdapter {
    final ConnectionTreeMenuBuilder owner;

    OwnerSelectionListener(ConnectionTreeMenuBuilder owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.context.refreshConnections();
    }
}
