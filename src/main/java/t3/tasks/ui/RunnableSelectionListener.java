/*
 * Adapts any Runnable to a selection listener; the action runs on every selection and the event is
 * ignored.
 */
package t3.tasks.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunnableSelectionListener extends SelectionAdapter {
	final Runnable action;
	
	RunnableSelectionListener(Runnable action) {
		this.action = action;
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		action.run();
	}
}
