/*
 * Adds the manually typed field to the dialog and then empties the manual entry box, ready for the
 * next entry.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class AddManualListener extends SelectionAdapter {
    final FieldChooserDialog dialog;

    AddManualListener(FieldChooserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.dialog.addManualField();
        // Cleared only after addManualField has returned, so that call runs before the box is
        // emptied.
        this.dialog.manualFieldText.setText("");
    }
}
