/*
 * On every selection of the widget it is attached to, it calls execute on the given
 * ConnectionTreeBase and ignores the event.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class HandlerSelectionAdapter extends SelectionAdapter {
    final ConnectionTreeBase handler;

    HandlerSelectionAdapter(ConnectionTreeBase actionTarget) {
        this.handler = actionTarget;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.handler.execute();
    }
}
