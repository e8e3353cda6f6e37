package t3.utils.ssh;

import org.eclipse.swt.widgets.Composite;

import t3.eldanex.gui.ssh.config.keys.SshKey;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;

/**
 * The SSH tab when the user has a default private key: a connection that signs in with a private
 * key but names no key file uses that key.
 */
public abstract class SshPanelBase extends SshSettingsPanel {

	/** Who signs in to the SSH server. */
	public record Identity(String name) {
		public String getName() {
			return name;
		}
	}

	protected final SshKey sshKey;
	protected final String panelId;
	private final SshSettings keySelection;

	/**
	 * @param sshKey       the user's default private key
	 * @param keySelection the settings that choose that key, used where the loaded settings name none
	 * @param panelId      the name the panel's state is kept under
	 */
	protected SshPanelBase(Composite parent, SshKey sshKey, SshSettings keySelection, String panelId) {
		super(parent);
		this.sshKey = sshKey;
		this.keySelection = keySelection;
		this.panelId = panelId;
		// Kept on the widget, so the id can be read from the control itself.
		setData("panelId", panelId);
	}

	/** Offers the default key to a private-key sign-in without a key file. */
	public void afterSettingsLoaded() {
		// Only a key sign-in with an empty key field is filled; a key the settings already name is
		// kept.
		if (getAuthMode() == AUTH_MODE.PRIVATE_KEY && getPrivateKeyText().getText().isBlank()) {
			// The key of keySelection comes first, then the default key; with neither, the field
			// stays empty.
			String path = keySelection != null && !keySelection.getPrivateKeyPath().isEmpty() ? keySelection.getPrivateKeyPath()
					: sshKey == null ? "" : sshKey.getPath().toString();
			getPrivateKeyText().setText(path);
		}
	}

	public Identity getSelectedIdentity() {
		// Surrounding spaces are dropped from the user name.
		return new Identity(getUserText().getText().trim());
	}
}
