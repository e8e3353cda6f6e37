package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the Query Manager when selected; the owner reference is kept but not used here.
 */
class RefreshSelectionListener extends SelectionAdapter {
    final RecentQueriesMenuListener owner;

    RefreshSelectionListener(RecentQueriesMenuListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        AppWindow.getInstance().openQueryManager();
    }
}
