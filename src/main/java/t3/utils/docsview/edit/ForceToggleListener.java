/*
 * Mirrors a button's selection into the owning dialog's forceEnabled flag on each selection event,
 * so the flag tracks whether that button is checked.
 */
package t3.utils.docsview.edit;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

class ForceToggleListener extends SelectionAdapter {

    final Button button;
    final EditValueDialog owner;

    ForceToggleListener(EditValueDialog owner, Button button) {
        this.owner = owner;
        this.button = button;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.forceEnabled = button.getSelection();
    }
}
