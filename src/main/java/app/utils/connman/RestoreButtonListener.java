/*
 * Hands the button click to the owning dialog, which restores the server's SSL/SSH settings.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * "Restore server settings" of the Edit SSL/SSH dialog.
 */
class RestoreButtonListener extends SelectionAdapter {

	final SslSshSettingsDialog owner;

	RestoreButtonListener(SslSshSettingsDialog owner) {
		this.owner = owner;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		// The dialog does all the work.
		owner.restoreServerSettings();
	}
}
