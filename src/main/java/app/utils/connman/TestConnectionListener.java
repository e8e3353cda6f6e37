/*
 * Forwards a press of the Test Connection button to the owning SSL/SSH settings dialog, which runs
 * the test itself.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Test Connection" of the Edit SSL/SSH dialog.
 */
class TestConnectionListener extends SelectionAdapter {

	final SslSshSettingsDialog owner;

	TestConnectionListener(SslSshSettingsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		owner.testConnection();
	}
}
