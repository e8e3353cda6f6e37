/*
 * Runs the EventHub entry's handler with the selection event; placeholder entries have no handler,
 * so the null check makes them do nothing.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class MenuItemSelectionListener extends SelectionAdapter {
	final EventHub item;
	final TaskToolBar panel;
	
	MenuItemSelectionListener(TaskToolBar panel, EventHub item) {
		this.panel = panel;
		this.item = item;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
	    if (item.onSelect != null) {
	        item.onSelect.accept(e);
	    }
	}
}
