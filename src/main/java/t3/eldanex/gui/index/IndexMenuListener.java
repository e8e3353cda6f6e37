/*
 * Rebuilds the tab's context menu from scratch each time it opens. The enabled state of every item
 * is computed from the tab's selection, read-only flag, hidden-index support and copy/paste items
 * as they stand at that moment. Each item calls the matching handler on the tab.
 */
package t3.eldanex.gui.index;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.eldanex.gui.index.util.IndexChecks;

/** Fills the index tree's context menu for the selected index each time it opens. */
class IndexMenuListener extends MenuAdapter {

	final IndexManagerTab tab;
	final Menu menu;

	IndexMenuListener(IndexManagerTab tab, Menu menu) {
		this.tab = tab;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent event) {
		// Items from the previous opening are removed first; otherwise every opening would append
		// another full set.
		IndexManagerTab.disposeMenuItems(menu);
		boolean selected = tab.selectedIndex != null;
		// Edit, drop and hide need a selection that is not the primary key, in a tab that is not
		// read-only.
		boolean changeable = selected && !IndexChecks.isPrimaryKey(tab.selectedIndex) && !tab.isReadOnly();
		tab.createMenuItem(menu, "Add Index...", tab::onAddIndex).setEnabled(!tab.isReadOnly());
		tab.createMenuItem(menu, "Edit Index...", tab::onEditIndex).setEnabled(changeable);
		tab.createMenuItem(menu, "View Details", tab::onViewDetails).setEnabled(selected);
		tab.createMenuItem(menu, "Drop Index", tab::onDropIndex).setEnabled(changeable);
		// With a hidden index selected the item reads Unhide; with no selection it reads Hide and
		// stays disabled.
		if (tab.hiddenIndexSupported) {
			tab.createMenuItem(menu, selected && tab.selectedIndex.getSpec().isHidden() ? "Unhide Index" : "Hide Index",
					tab::onHideSelected).setEnabled(changeable);
		}
		if (tab.copyItem != null) {
			new MenuItem(menu, SWT.SEPARATOR);
			// Copying ignores the read-only flag: any selection other than the primary key is
			// enough.
			tab.createMenuItem(menu, "Copy Index", tab::onCopyIndex).setEnabled(changeable || (selected && !IndexChecks.isPrimaryKey(tab.selectedIndex)));
			// Paste follows the enabled state of the tab's own paste item.
			tab.createMenuItem(menu, "Paste Index", tab::onPasteIndex).setEnabled(tab.pasteItem != null && tab.pasteItem.getEnabled());
		}
		new MenuItem(menu, SWT.SEPARATOR);
		// Refresh passes the selected index's name so the tab can pick it again, or null when
		// nothing was selected as the menu opened.
		tab.createMenuItem(menu, "Refresh", () -> tab.refreshIndexes(selected ? tab.selectedIndex.getName() : null));
	}
}
