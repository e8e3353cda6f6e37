/*
 * When the Unique check box is clicked, copies its state into the page's options and calls the
 * page's notifyChanged.
 */
package t3.eldanex.gui.index.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Writes the check box into the index options. */
class UniqueListener extends SelectionAdapter {

	final IndexOptionsPage page;

	UniqueListener(IndexOptionsPage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		page.options.setUnique(page.uniqueButton.getSelection());
		page.notifyChanged();
	}
}
