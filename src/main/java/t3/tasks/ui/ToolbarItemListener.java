package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the action of a caller item on the left of the task toolbar.
 */
class ToolbarItemListener extends SelectionAdapter {
	final EventHub item;
	final TaskToolBar owner;

	ToolbarItemListener(TaskToolBar owner, EventHub item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// An item without an action ignores the press.
		if (item.onSelect != null) {
			item.onSelect.accept(e);
		}
	}
}
