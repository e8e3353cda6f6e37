package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Refresh All" of the connection tree's context menu.
 */
class ResponseHandle extends SelectionAdapter {
	final ConnectionTreeMenuBuilder owner;

	ResponseHandle(ConnectionTreeMenuBuilder owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.context.refreshAll();
	}
}
