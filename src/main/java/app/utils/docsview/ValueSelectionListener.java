/*
 * On each widget selection, copies the selected value through the handler as ClipboardField.VALUE.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ValueSelectionListener extends SelectionAdapter {

    final ActionHandler handler;

    ValueSelectionListener(ActionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        handler.copy(ClipboardField.VALUE);
    }

}
