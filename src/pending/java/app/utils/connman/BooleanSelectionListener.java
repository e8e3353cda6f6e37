/*
 * Mirrors the checkbox state into the owner's selected field on every selection event.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class BooleanSelectionListener extends SelectionAdapter {

    final CheckboxOption owner;

    BooleanSelectionListener(CheckboxOption owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.selected = owner.checkBox.getSelection();
    }

}
