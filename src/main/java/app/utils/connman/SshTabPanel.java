package app.utils.connman;

import org.eclipse.swt.widgets.Composite;

import t3.utils.ssh.SshSettingsPanel;

/**
 * The SSH tab of the Edit SSL/SSH dialog when the user has no default private key; turning the
 * tunnel on or off updates the SSL tab.
 */
class SshTabPanel extends SshSettingsPanel {

	final SslSshSettingsDialog owner;

	SshTabPanel(SslSshSettingsDialog owner, Composite parent) {
		super(parent);
		this.owner = owner;
	}

	@Override
	protected void updateEnabled(boolean isEnabled) {
		// The SSH state changes first, so the SSL tab reads the new tunnel state.
		super.updateEnabled(isEnabled);
		// Without an owner there is no SSL tab to refresh.
		if (owner != null) {
			owner.refreshSslPanel();
		}
	}
}
