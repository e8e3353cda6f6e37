package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Runs the item's action when the menu item is chosen.
 */
class RunnableMenuListener extends SelectionAdapter {
	final Runnable action;

	RunnableMenuListener(Runnable action) {
		this.action = action;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// Runs the action on every selection; the event is not read.
		action.run();
	}
}
