/*
 * When its menu item is chosen, calls refreshAll on the context of the ConnectionTreeMenuBuilder
 * that created it; the listener keeps no state.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Refresh All" of the connection tree's context menu.
 */
class RefreshAllSelectionListener extends SelectionAdapter {
	final ConnectionTreeMenuBuilder owner;

	RefreshAllSelectionListener(ConnectionTreeMenuBuilder owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.context.refreshAll();
	}
}
