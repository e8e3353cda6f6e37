package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class OwnerSelectionListener extends SelectionAdapter {
    final ConnectionMenuBuilder2 owner;

    OwnerSelectionListener(ConnectionMenuBuilder2 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.context.refreshConnections();
    }
}
