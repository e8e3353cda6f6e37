/*
 * Moves a dragged project to the dropdown row it is dropped on: the project list is reordered, the
 * row texts are shifted to match without rebuilding the table, and the main tree is redrawn.
 */
package t3.utils.connlist;

import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.TableItem;

import app.eldanex.gui.AppWindow;
import app.session.AccessManagerProjects;

/**
 * The drop side of reordering the projects: moves the dragged project to the row it was dropped
 * on and shows the tree in the new order.
 */
class ConnectionDropListener extends DropTargetAdapter {
	final ConnectionDropdown dropdown;
	final AccessManagerProjects connectionTree;

	ConnectionDropListener(ConnectionDropdown dropdown, AccessManagerProjects connectionTree) {
		this.dropdown = dropdown;
		this.connectionTree = connectionTree;
	}

	@Override
	public void drop(DropTargetEvent event) {
		int source = dropdown.selectionHolder.selectedIndex;
		Point local = dropdown.table.toControl(event.x, event.y);
		TableItem item = dropdown.table.getItem(local);
		// No row under the pointer means the last row.
		int target = item != null ? dropdown.table.indexOf(item) : dropdown.table.getItemCount() - 1;
		if (!dropdown.isValidMove(source, target)) {
			return;
		}
		connectionTree.moveConnection(source, target);
		TableItem[] items = dropdown.table.getItems();
		String text = items[source].getText();
		// Shifts the rows in between one step toward the source: source 1, target 3 moves rows 2
		// and 3 up to 1 and 2, then the dragged text lands on 3.
		if (source < target) {
			for (int i = source; i < target; i++) {
				items[i].setText(items[i + 1].getText());
			}
		} else {
			for (int i = source; i > target; i--) {
				items[i].setText(items[i - 1].getText());
			}
		}
		items[target].setText(text);
		dropdown.table.setSelection(target);
		dropdown.selectionHolder.selectedIndex = -1;
		AppWindow.getInstance().getTreeView().refreshTree(false);
	}
}
