package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Represents a command to be executed when the item is selected.
 */
class RunnableSelectionAdapter3 extends SelectionAdapter {

    final Runnable action;

    RunnableSelectionAdapter3(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Runs the wrapped action on every selection, ignoring the event.
        action.run();
    }
}
