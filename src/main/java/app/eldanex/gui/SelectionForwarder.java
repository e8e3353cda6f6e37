/*
 * On selection, passes the item list and option set captured at construction, unchanged, to
 * syncConnections on the menu builder's context.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionForwarder extends SelectionAdapter {

    final ConnectionTreeMenuBuilder owner;
    final List items;
    final Set options;

    SelectionForwarder(ConnectionTreeMenuBuilder holder, List itemList, Set optionSet) {
        this.owner = holder;
        this.items = itemList;
        this.options = optionSet;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        owner.context.syncConnections(items, options);
    }
}
