package app.utils.docsview;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Rebuilds the context menu of the table view for the selected rows each time it opens.
 */
class DocumentSelectionListener extends MenuAdapter {

	final DocsPanel owner;

	DocumentSelectionListener(DocsPanel owner) {
		this.owner = owner;
	}

	@Override
	public void menuShown(MenuEvent e) {
		Menu menu = owner.viewPane.getTableView().getMenu();
		// The old items are disposed first, so showContextMenu builds the menu from empty each
		// time it opens.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		owner.showContextMenu(menu);
	}
}
