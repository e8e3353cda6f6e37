/*
 * On selection, refreshes the panel's view and then calls toggleSearch(false) on the panel.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ReloadSelectionListener extends SelectionAdapter {
    final DocsPanel panel;

    ReloadSelectionListener(DocsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.refreshView();
        panel.toggleSearch(false);
    }
}
