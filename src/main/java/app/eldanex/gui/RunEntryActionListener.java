package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the menu entry's action when its item is selected.
 */
class RunEntryActionListener extends SelectionAdapter {
    final MenuItemEntry entry;

    RunEntryActionListener(MenuItemEntry entry) {
        this.entry = entry;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        // The entry's action is read at click time, not at construction.
        entry.action.run();
    }
}
