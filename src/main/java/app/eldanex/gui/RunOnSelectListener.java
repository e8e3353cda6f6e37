package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Represents a command to be executed when the item is selected.
 */
class RunOnSelectListener extends SelectionAdapter {

    final Runnable action;

    /**
     * A null runnable is accepted here and would only fail when the item is selected.
     */
    RunOnSelectListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Runs the wrapped action on every selection, ignoring the event.
        action.run();
    }
}
