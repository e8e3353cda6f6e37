/*
 * Shows or hides the global toolbar each time the item this listener is attached to is selected.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection listener that toggles the {@link GlobalToolBar}.
 */
class ToolbarSelectionListener extends SelectionAdapter {

    final ViewMenu viewMenu;

    ToolbarSelectionListener(final ViewMenu viewMenu) {
        super();
        this.viewMenu = viewMenu;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        GlobalToolBar.toggleVisibility();
    }
}
