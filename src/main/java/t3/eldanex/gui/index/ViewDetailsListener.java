/*
 * Sends a selection on its widget to the tab's onViewDetails, the handler the context menu's View
 * Details item also calls.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Shows the selected index read-only.
 */
class ViewDetailsListener extends SelectionAdapter {

	final IndexManagerTab tab;

	ViewDetailsListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onViewDetails();
	}
}
