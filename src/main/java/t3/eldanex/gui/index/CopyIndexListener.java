/*
 * Forwards each selection on the control it is attached to to the tab's onCopyIndex; the event
 * itself is not used.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Copies the selected index.
 */
class CopyIndexListener extends SelectionAdapter {

	final IndexManagerTab tab;

	CopyIndexListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onCopyIndex();
	}
}
