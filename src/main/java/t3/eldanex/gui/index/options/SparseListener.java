/*
 * When the Sparse check box is clicked, copies its state into the page's options, calls the page's
 * notifyChanged, then lays out the parent again.
 */
package t3.eldanex.gui.index.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/** Writes the Sparse check box into the index options. */
class SparseListener extends SelectionAdapter {

	final IndexOptionsPage page;
	final Composite parent;

	SparseListener(IndexOptionsPage page, Composite parent) {
		this.page = page;
		this.parent = parent;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		page.options.setSparse(page.sparseButton.getSelection());
		page.notifyChanged();
		// Lays out the parent and all its descendants again, including those whose sizes changed.
		parent.layout(true, true);
	}
}
