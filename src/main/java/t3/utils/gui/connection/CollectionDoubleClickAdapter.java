/*
 * A double-click anywhere on the collection table confirms the owning picker by calling its
 * okPressed, the same path the Choose button takes.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

class CollectionDoubleClickAdapter extends MouseAdapter {

    final CollectionPickerDialog owner;

    CollectionDoubleClickAdapter(CollectionPickerDialog collectionPickerDialog) {
        owner = collectionPickerDialog;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        owner.okPressed();
    }
}
