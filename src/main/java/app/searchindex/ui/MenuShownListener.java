/*
 * Hands the menu to its owner's fillMenu each time the menu is shown, so the owner fills it just
 * before display.
 */
package app.searchindex.ui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuShownListener extends MenuAdapter {

	final Menu menu;

	final IndexTreeContextMenu owner;

	MenuShownListener(IndexTreeContextMenu owner, final Menu menu) {
		this.owner = owner;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent e) {
		owner.fillMenu(menu);
	}
}
