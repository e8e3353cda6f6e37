/*
 * Turns any selection on the widget it is attached to into a fireChanged call on the target view.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class NotifyingSelectionAdapter extends SelectionAdapter {
	final StaticDocumentsView target;

	NotifyingSelectionAdapter(StaticDocumentsView target) {
		this.target = target;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		this.target.fireChanged();
	}

}
