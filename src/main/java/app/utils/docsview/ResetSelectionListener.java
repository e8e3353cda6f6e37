/*
 * Selection listener that refreshes the panel's view and then shows its first page, offset 0, at
 * the panel's own page size.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ResetSelectionListener extends SelectionAdapter {

    final DocsPanel view;

    ResetSelectionListener(DocsPanel dv) {
        view = dv;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        view.refreshView();
        view.showPage(0, view.pageSize);
    }
}
