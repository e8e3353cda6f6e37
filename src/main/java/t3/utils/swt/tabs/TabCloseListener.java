/*
 * A selection listener bound to one tab item; when selected, it passes that item to
 * CTabUtils.closeTabsAfter.
 */
package t3.utils.swt.tabs;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.CTabUtils;

class TabCloseListener extends SelectionAdapter {
	final TabItem tabItem;
	final TabContextMenu owner;

	TabCloseListener(TabContextMenu owner, TabItem tabItem) {
		this.owner = owner;
		this.tabItem = tabItem;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		CTabUtils.closeTabsAfter(tabItem);
	}
}
