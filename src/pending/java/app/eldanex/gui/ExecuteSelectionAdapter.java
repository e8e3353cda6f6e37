package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Selection listener that runs the filter handler of the menu actions' view.
 */
class ExecuteSelectionAdapter extends SelectionAdapter {
    final MenuActions host;

    ExecuteSelectionAdapter(MenuActions menuActions) {
        this.host = menuActions;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Resolves the filter handler on each click, so the view's current handler is used.
        this.host.view.getFilterHandler().execute();
    }
}
