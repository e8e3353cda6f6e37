package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Re-shows the page that contains the current offset, aligned to the page size.
 */
class PageSelectionListener extends SelectionAdapter {
    final StaticDocumentsView pageView;

    PageSelectionListener(StaticDocumentsView pageView) {
        this.pageView = pageView;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The offset is floored to a page boundary, e.g. offset 57 with page size 20 shows the
        // page starting at 40.
        int tmpOffset = pageView.pageModel.getOffset();
        pageView.showPage(Math.max(0, (tmpOffset / pageView.pageSize) * pageView.pageSize), pageView.pageSize);
    }
}
