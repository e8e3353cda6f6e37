/*
 * Runs the handler entry's secondary action when the user double-clicks the control this listener
 * is attached to.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class ConnectionDoubleClickListener extends MouseAdapter {

    final HandlerEntry handler;

    ConnectionDoubleClickListener(HandlerEntry g) {
        handler = g;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        handler.runSecondaryAction();
    }

}
