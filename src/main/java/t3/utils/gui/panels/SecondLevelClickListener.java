/*
 * On a mouse press, selects the breadcrumb's parent item in the breadcrumb's owner.
 */
package t3.utils.gui.panels;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * Opens the page the second breadcrumb label names.
 */
class SecondLevelClickListener extends MouseAdapter {

    final Breadcrumb owner;

    SecondLevelClickListener(Breadcrumb owner) {
        this.owner = owner;
    }

    @Override
    public void mouseDown(MouseEvent e) {
        // When there is no parent item, the press does nothing.
        if (owner.parentItem != null) {
            owner.owner.select(owner.parentItem);
        }
    }
}
