package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Test Connection" of the Edit SSL/SSH dialog.
 */
class TestConnectionListener extends SelectionAdapter {

	final ConnectionListener owner;

	TestConnectionListener(ConnectionListener owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.testConnection();
	}
}
