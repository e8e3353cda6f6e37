/*
 * Selection listener that calls connect() on the ConnectionTreeBase it was given whenever its
 * widget is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectAction extends SelectionAdapter
{
    final ConnectionTreeBase connectable;

    ConnectAction(ConnectionTreeBase connectable) {
        this.connectable = connectable;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        connectable.connect();
    }
}
