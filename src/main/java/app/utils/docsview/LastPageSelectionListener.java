/*
 * Shows the page holding the last fetched document when its widget is selected.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class LastPageSelectionListener extends SelectionAdapter {
    final ActionHandler owner;

    LastPageSelectionListener(ActionHandler handler) {
        owner = handler;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        int idx = owner.addedDocuments.getTotalCount() - 1;
        // Rounds the last index down to a page start: 45 documents, page size 20 gives index 44,
        // so offset 40; no documents gives 0.
        int page = Math.max(0, idx / owner.pageSize * owner.pageSize);
        owner.showPage(page, owner.pageSize);
    }
}
