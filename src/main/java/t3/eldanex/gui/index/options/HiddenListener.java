/*
 * When the Hidden check box is clicked, copies its state into the page's options and calls the
 * page's notifyChanged.
 */
package t3.eldanex.gui.index.options;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Writes the check box into the index options. */
class HiddenListener extends SelectionAdapter {

	final IndexOptionsPage page;

	HiddenListener(IndexOptionsPage page) {
		this.page = page;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		page.options.setHidden(page.hiddenButton.getSelection());
		page.notifyChanged();
	}
}
