/*
 * Selection adapter that runs the Runnable it was built with each time its widget is selected. It
 * also keeps a reference to its AbstractConnectionManager owner.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ToolItemSelectionListener extends SelectionAdapter {

	final AbstractConnectionManager owner;
	final Runnable action;

	ToolItemSelectionListener(AbstractConnectionManager tableViewer, Runnable action) {
		owner = tableViewer;
		this.action = action;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		action.run();
	}

}
