/*
 * Forwards each selection on the control it is attached to to the tab's onAddIndex; the event
 * itself is not used.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Opens the dialog for a new index.
 */
class AddIndexListener extends SelectionAdapter {

	final IndexManagerTab tab;

	AddIndexListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onAddIndex();
	}
}
