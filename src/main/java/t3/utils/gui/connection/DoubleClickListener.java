/*
 * Forwards every double-click on the discovered-fields tree to its dialog, which adds the selected
 * discovered fields to the chosen list.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class DoubleClickListener extends MouseAdapter {

    final FieldChooserDialog owner;

    DoubleClickListener(final FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override public void mouseDoubleClick(final MouseEvent e) {
        owner.addSelectedDiscovered();
    }
}
