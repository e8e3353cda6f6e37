/*
 * Forwards each selection on the control it is attached to to the tab's onDropIndex, which does
 * the asking; the event is not used.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Drops the selected index, after asking.
 */
class DropIndexListener extends SelectionAdapter {

	final IndexManagerTab tab;

	DropIndexListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onDropIndex();
	}
}
