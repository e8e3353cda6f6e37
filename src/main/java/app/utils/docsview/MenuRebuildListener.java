/*
 * Fills the JSON view's context menu through the panel each time it is shown; unlike the tree
 * listener, it disposes no items first.
 */
package app.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;

class MenuRebuildListener extends MenuAdapter {
	final DocsPanel owner;

	MenuRebuildListener(DocsPanel panel) {
		this.owner = panel;
	}

	@Override
	public void menuShown(MenuEvent e) {
		final Menu menu = owner.viewPane.getJsonView().getContextMenu();
		owner.showContextMenu(menu);
	}
}
