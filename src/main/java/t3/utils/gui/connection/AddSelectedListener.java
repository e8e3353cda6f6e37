package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Handles adding all the selected fields to the chosen list
 */
class AddSelectedListener extends SelectionAdapter {

    final FieldChooserDialog owner;

    AddSelectedListener(FieldChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Delegates to the owner, which moves the selected discovered fields into the chosen list.
        owner.addSelectedDiscovered();
    }
}
