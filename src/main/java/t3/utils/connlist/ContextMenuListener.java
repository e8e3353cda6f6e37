/*
 * Populates the holder's pop-up menu each time the menu is about to be shown, so its entries are
 * rebuilt on every opening instead of once.
 */
package t3.utils.connlist;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class ContextMenuListener extends MenuAdapter {
	final Menu menu;
	final TreeViewerHolder holder;

	ContextMenuListener(TreeViewerHolder holder, Menu menu) {
		this.holder = holder;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		this.holder.populateContextMenu(this.menu);
	}
}
