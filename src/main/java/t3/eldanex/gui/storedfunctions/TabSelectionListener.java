/*
 * Hands each selection event to the panel's handleTabSelection without looking at the event's
 * contents.
 */
package t3.eldanex.gui.storedfunctions;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class TabSelectionListener extends SelectionAdapter {

    final FunctionManagerPanel panel;

    TabSelectionListener(FunctionManagerPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        panel.handleTabSelection();
    }
}
