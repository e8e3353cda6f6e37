/*
 * Forwards each selection on the control it is attached to to the tab's onEditIndex; the event
 * itself is not used.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the selected index for editing.
 */
class EditIndexListener extends SelectionAdapter {

	final IndexManagerTab tab;

	EditIndexListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onEditIndex();
	}
}
