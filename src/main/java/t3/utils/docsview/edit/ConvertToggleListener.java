/*
 * Copies a button's selection state into the owning dialog's convertEnabled flag on each selection
 * event, so the flag follows whether that button is checked.
 */
package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class ConvertToggleListener extends SelectionAdapter {

    final Button button;
    final EditValueDialog owner;

    ConvertToggleListener(EditValueDialog owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.convertEnabled = button.getSelection();
    }
}
