/*
 * Selection listener that asks the owning field chooser to remove the currently selected chosen
 * fields.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Removes the selected chosen fields
 */
class RemoveListener extends SelectionAdapter {

    final FieldChooserDialog owner;

    RemoveListener(FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.removeSelectedChosen();
    }
}
