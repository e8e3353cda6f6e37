/*
 * Menu selection handler: when its item is selected, it follows the owning menu bar to its app
 * window and marks that window's app object active.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActivateTabSelectionAdapter extends SelectionAdapter {

    final ShellMenuBar owner;

    ActivateTabSelectionAdapter(final ShellMenuBar parent) {
        this.owner = parent;
    }

    @Override
    public void widgetSelected(final SelectionEvent selectionEvent) {
        this.owner.appWindow.getMongoApp().setActive(true);
    }
}
