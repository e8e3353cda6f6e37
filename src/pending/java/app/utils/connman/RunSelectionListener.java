package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RunSelectionListener extends SelectionAdapter {

	final ConnectionManager owner;

	RunSelectionListener(ConnectionManager owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		owner.runSelected();
	}
}
