/*
 * Calls the dialog's okPressed when Return or keypad Enter is pressed in the widget it listens to;
 * DetailsDialog attaches it to its details text.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

class EnterKeyListener extends KeyAdapter {
    final DetailsDialog dialog;

    EnterKeyListener(DetailsDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // The main and keypad Enter keys report different key codes, so both are checked.
        if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
            dialog.okPressed();
        }
    }
}
