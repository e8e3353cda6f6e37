/*
 * Selection listener that reloads the tab's index list through refreshIndexes, passing the
 * selected index's name, or null when nothing is selected.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Lists the indexes again, keeping the selected one.
 */
class RefreshListener extends SelectionAdapter {

	final IndexManagerTab tab;

	RefreshListener(IndexManagerTab tab) {
		this.tab = tab;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		tab.refreshIndexes(tab.selectedIndex != null ? tab.selectedIndex.getName() : null);
	}
}
