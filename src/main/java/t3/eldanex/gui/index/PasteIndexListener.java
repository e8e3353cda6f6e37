/*
 * Sends a selection on its widget to the tab's onPasteIndex, the same handler the context menu's
 * Paste item calls.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Creates the copied indexes in this collection.
 */
class PasteIndexListener extends SelectionAdapter {

	final IndexManagerTab tab;

	PasteIndexListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.onPasteIndex();
	}
}
