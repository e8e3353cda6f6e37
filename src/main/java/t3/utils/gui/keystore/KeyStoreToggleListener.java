/*
 * Enables or disables the owner's controls to match whether the owner's toggle button is selected
 * when it is clicked.
 */
package t3.utils.gui.keystore;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class KeyStoreToggleListener extends SelectionAdapter {
    final KeyStoreOwner owner;

    KeyStoreToggleListener(KeyStoreOwner keyStoreOwner) {
        this.owner = keyStoreOwner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.owner.updateEnabled(this.owner.toggleButton.getSelection());
    }
}
