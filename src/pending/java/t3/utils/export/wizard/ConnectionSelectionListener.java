/*
 * Each time the button fires a selection event, copies the selector's selection button state into
 * the selector through setSelected, so the selector follows the button's checked state.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ConnectionSelectionListener extends SelectionAdapter {

    final ConnectionSelector selector;

    ConnectionSelectionListener(ConnectionSelector s) {
        selector = s;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        selector.setSelected(selector.selectionButton.getSelection());
    }

}
