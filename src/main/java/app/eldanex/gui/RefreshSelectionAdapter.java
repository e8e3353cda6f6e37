/*
 * Selection listener that refreshes the given connection tree on every selection event, ignoring
 * the event's details.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionAdapter extends SelectionAdapter {

    final ConnectionTreeBase refreshable;

    RefreshSelectionAdapter(ConnectionTreeBase refreshable) {
        this.refreshable = refreshable;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        refreshable.refresh();
    }
}
