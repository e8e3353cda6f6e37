/*
 * On every selection event of the don't-show-again checkbox, copies its current state into the
 * owning CheckboxMessageDialog's dontShowAgainChecked field, which is accessed directly.
 */
package t3.utils.gui.connection;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionSyncAdapter extends SelectionAdapter {
    final CheckboxMessageDialog owner;

    SelectionSyncAdapter(CheckboxMessageDialog checkboxMessageDialog) {
        owner = checkboxMessageDialog;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.dontShowAgainChecked = owner.dontShowAgainBox.getSelection();
    }
}
