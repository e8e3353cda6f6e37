/*
 * Rebuilds the roles table's context menu each time it is shown. This way every item's enabled
 * state reflects the tab's current selection, read-only mode and copied roles.
 */
package t3.eldanex.gui.roles;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Fills the roles table's context menu each time it opens: add, edit or view, remove, copy and
 * paste of user-defined roles, refresh.
 */
class RolesMenuListener extends MenuAdapter {

	final RolesTab tab;
	final Menu menu;

	RolesMenuListener(RolesTab tab, Menu menu) {
		this.tab = tab;
		this.menu = menu;
	}

	@Override
	public void menuShown(MenuEvent event) {
		// Old items are disposed first; without this, each opening would append another full set.
		for (MenuItem item : menu.getItems()) {
			item.dispose();
		}
		boolean selected = tab.roleTable.getSelectionCount() > 0;
		item("Add Role...", !tab.isReadOnly(), tab::addRole);
		// Edit needs exactly one selected row; an empty label from the tab falls back to
		// "Edit...".
		item(tab.editButtonLabel().isEmpty() ? "Edit..." : tab.editButtonLabel(), tab.roleTable.getSelectionCount() == 1, tab::editRole);
		item("Remove", selected && !tab.isReadOnly() && tab.canRemoveSelection(), tab::removeRoles);
		new MenuItem(menu, SWT.SEPARATOR);
		item("Copy Roles", tab.isSelectionAllUserDefined(), tab::captureUserSelection);
		// Paste depends on the static userSelection, so roles copied in one tab instance can be
		// pasted in another.
		item("Paste Roles", !RolesTab.userSelection.isEmpty() && !tab.isReadOnly(), tab::copySelectedRoles);
		new MenuItem(menu, SWT.SEPARATOR);
		item("Refresh", true, tab::refresh);
	}

	private void item(String text, boolean enabled, Runnable action) {
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText(text);
		item.setEnabled(enabled);
		item.addListener(SWT.Selection, event -> action.run());
	}
}
