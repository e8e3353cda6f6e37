/*
 * Rebuilds the tree view's context menu each time it is shown: every existing item is disposed,
 * then the panel fills the menu again. When the menu hides, each item's accelerator is set to 0,
 * so shortcuts stay off until the next rebuild.
 */
package app.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

class MenuAccelerationListener extends MenuAdapter {
	final DocsPanel owner;

	MenuAccelerationListener(DocsPanel panel) {
		this.owner = panel;
	}

	@Override
	public void menuShown(MenuEvent e) {
		final Menu menu = owner.viewPane.getTreeView().getMenu();
    	MenuItem[] items = menu.getItems();
    	// Disposing first keeps repeated shows from stacking duplicate items.
    	for (MenuItem item : items)
    		item.dispose();
    	owner.showContextMenu(menu);
	}

	@Override
	public void menuHidden(MenuEvent e) {
    	MenuItem[] items = owner.viewPane.getTreeView().getMenu().getItems();
    	for (MenuItem item : items)
    		item.setAccelerator(0);
	}

}
