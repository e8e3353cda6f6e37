/*
 * Passes menu callbacks to a DocsPanel: preparing a menu calls showContextMenu, and clearing
 * accelerators resets them on the menu's direct items.
 */
package app.utils.docsview;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.utils.au.MenuCallbacks;

/**
 * Forwards menu callbacks to the owning {@link DocsPanel}.
 */
class DocsMenuListener implements MenuCallbacks {

	final DocsPanel owner;

	DocsMenuListener(DocsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void prepareMenu(Menu menu) {
		owner.showContextMenu(menu);
	}

	@Override
	public void clearAccelerators(Menu menu) {
		MenuItem[] items = menu.getItems();
		for (var item : items) {
			// Zero clears the accelerator, and items of submenus are not visited.
			item.setAccelerator(0);
		}
	}
}
