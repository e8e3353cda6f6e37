/*
 * Handles the reorder button by rebuilding the dropdown popup from the cached Access Manager
 * project list and showing it at the button.
 */
package t3.utils.connlist;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

import app.session.AccessManager;
import app.session.AccessManagerProjects;

/**
 * The reorder button: opens the popup listing the Access Manager projects for reordering.
 */
class ReorderSelectionListener extends SelectionAdapter {
	final ConnectionDropdown dropdown;
	final ToolItem reorderItem;

	ReorderSelectionListener(ConnectionDropdown dropdown, ToolItem reorderItem) {
		this.dropdown = dropdown;
		this.reorderItem = reorderItem;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Any open popup is hidden first; then a new one is built, filled, and given drag and
		// drop, all from the same project list, before it is shown.
		dropdown.hidePopup();
		AccessManagerProjects connectionTree = AccessManager.getInstance().getCachedConnectionTree();
		dropdown.createPopup();
		dropdown.populateTable(connectionTree);
		dropdown.setupDragAndDrop(connectionTree);
		dropdown.showPopup(reorderItem);
	}
}
