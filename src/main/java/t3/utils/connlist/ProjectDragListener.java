/*
 * Drag side of the project reorder table: it stores the selected row index in the dropdown's
 * shared selection holder and sends that index, as text, as the drag data.
 */
package t3.utils.connlist;

import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;

import app.session.AccessManagerProjects;

/**
 * The drag side of reordering the projects: remembers the dragged row.
 */
class ProjectDragListener extends DragSourceAdapter {
	final ConnectionDropdown dropdown;
	final AccessManagerProjects connectionTree;

	ProjectDragListener(ConnectionDropdown dropdown, AccessManagerProjects connectionTree) {
		this.dropdown = dropdown;
		this.connectionTree = connectionTree;
	}

	@Override
	public void dragStart(DragSourceEvent event) {
		dropdown.selectionHolder.selectedIndex = dropdown.table.getSelectionIndex();
		// With no row selected the index is -1, and the drag does not start.
		event.doit = dropdown.selectionHolder.selectedIndex >= 0;
	}

	@Override
	public void dragSetData(DragSourceEvent event) {
		event.data = String.valueOf(dropdown.selectionHolder.selectedIndex);
	}
}
