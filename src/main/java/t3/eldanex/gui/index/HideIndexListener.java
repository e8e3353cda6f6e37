/*
 * Forwards each selection on the control it is attached to to the tab's onHideSelected; the event
 * itself is not used.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Hides or unhides the selected index.
 */
class HideIndexListener extends SelectionAdapter {

	final IndexManagerTab tab;

	HideIndexListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onHideSelected();
	}
}
