/*
 * Copies the checkbox's checked state into the dialog's options whenever the checkbox is selected,
 * so the stored option follows the button.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class CheckboxSelectionListener
extends SelectionAdapter {
    final Button checkbox;
    final DeleteConfirmDialog panel;

    CheckboxSelectionListener(DeleteConfirmDialog panel, Button checkbox) {
        this.panel = panel;
        this.checkbox = checkbox;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The button is read when the event fires, so the option takes the state after the click.
        this.panel.dialogOptions.setChecked(this.checkbox.getSelection());
    }
}
