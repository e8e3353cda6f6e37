/*
 * Keeps two buttons mutually exclusive from the primary side: selecting the primary one clears the
 * secondary one, then enables the input and gives it focus. Deselecting the primary button changes
 * nothing.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MutualExclusionListener extends SelectionAdapter {

    final ResponseCallback owner;

    MutualExclusionListener(ResponseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (owner.primaryButton.getSelection()) {
            owner.secondaryButton.setSelection(false);
            owner.input.setEnabled(true);
            owner.input.setFocus();
        }
    }

}
