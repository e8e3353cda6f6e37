/*
 * On a mouse press, selects the breadcrumb's grandparent item in the breadcrumb's owner.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the page the first breadcrumb label names.
 */
class RootLabelListener extends MouseAdapter {

    final Breadcrumb owner;

    RootLabelListener(Breadcrumb owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        // When there is no grandparent item, the press does nothing.
        if (owner.grandparentItem != null) {
            owner.owner.select(owner.grandparentItem);
        }
    }
}
