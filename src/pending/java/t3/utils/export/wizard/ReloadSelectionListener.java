/*
 * Runs the handler entry's primary action whenever a selection event fires on the widget this
 * listener is attached to.
 */
package t3.utils.export.wizard;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectionListener extends SelectionAdapter {

    final HandlerEntry handler;

    ReloadSelectionListener(HandlerEntry g) {
        handler = g;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        handler.runPrimaryAction();
    }

}
