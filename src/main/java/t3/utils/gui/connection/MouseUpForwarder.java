/*
 * Releasing the mouse button on the control this adapter is attached to toggles the owning
 * DetailsDialog's details area.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class MouseUpForwarder extends MouseAdapter {
    final DetailsDialog owner;

    MouseUpForwarder(DetailsDialog detailsDialog) {
        owner = detailsDialog;
    }

    @Override
    public void mouseUp(MouseEvent e) {
        owner.toggleDetails();
    }
}
