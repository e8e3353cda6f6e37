package app.utils.docsview;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Applies a page size picked in the page-size combo (the page is shown again in the new size) or
 * typed into it (the text is corrected when the combo loses focus).
 */
class PageSizeListener extends FocusAdapter implements SelectionListener {

	final DocsPanel panel;

	PageSizeListener(DocsPanel panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The size is applied before the page is shown again, so the page uses the new size.
		panel.applyPageSizeText(WriteBackMode.WRITE_BACK);
		panel.showPage(panel.pageOffset, panel.pageSize);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		// Enter in the combo acts like picking a size.
		widgetSelected(e);
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Losing focus only corrects the text; the page is not shown again.
		panel.applyPageSizeText(WriteBackMode.WRITE_BACK);
	}
}
