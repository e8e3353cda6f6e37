package t3.tasks.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Listens for presses on the 'save' button: a press on the dropdown arrow opens
 * the save menu below the button, any other press saves.
 *
 */
class DropdownSelectionListener extends SelectionAdapter {
	final TaskToolBar panel;

	DropdownSelectionListener(TaskToolBar panel) {
		this.panel = panel;
	}

	@Override
	public void widgetSelected(SelectionEvent event) {
		// SWT.ARROW in detail means the dropdown arrow was pressed.
		if (event.detail != SWT.ARROW) {
			panel.taskContext.save(true);
		} else {
		    Rectangle bounds = panel.saveTaskItem.getBounds();
		    // The menu opens at the item's bottom-left corner, e.g. bounds (10, 0, 24, 22) give
		    // (10, 22). Bounds are relative to the toolbar, so the point is converted to display
		    // coordinates.
		    var pt = new Point(bounds.x, bounds.y + bounds.height);
		    pt = panel.saveTaskItem.getParent().toDisplay(pt);
		    panel.saveMenu.setLocation(pt.x, pt.y);
		    panel.saveMenu.setVisible(true);
		}
	}

}
