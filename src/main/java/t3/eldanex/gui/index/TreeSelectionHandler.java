package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** A row chosen in the tree selects its index. */
class TreeSelectionHandler extends SelectionAdapter {

	final IndexManagerTab tab;

	TreeSelectionHandler(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// The event is not used; the tab reads the selection itself.
		tab.updateSelection();
	}
}
