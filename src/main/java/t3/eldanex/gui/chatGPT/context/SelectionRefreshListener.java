/*
 * Keeps a panel's checked flag in step with its checkbox. On selection it copies the checkbox
 * state, refreshes the panel's controls, and then passes the new value to the optional checked
 * listener, so both see the updated flag.
 */
package t3.eldanex.gui.chatGPT.context;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionRefreshListener extends SelectionAdapter {
    final PopupHandle panel;

    SelectionRefreshListener(PopupHandle panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.checked = panel.checkbox.getSelection();
        panel.updateControls();
        if (panel.checkedListener != null) {
            panel.checkedListener.accept(panel.checked);
        }
    }
}
