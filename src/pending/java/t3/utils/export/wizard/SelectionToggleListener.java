/*
 * Copies the toggle button's checked state into the CSV options' toggleEnabled flag, then updates
 * options and page state in that order.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class SelectionToggleListener extends SelectionAdapter {

    final HandlerEntry handler;

    SelectionToggleListener(HandlerEntry g) {
        handler = g;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        handler.csvOptions.toggleEnabled = handler.toggleButton.getSelection();

        handler.updateOptions();

        handler.updatePageState();
    }

}
