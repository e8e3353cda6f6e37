package t3.utils.ssh;

import app.utils.connman.AuthMode;
import app.utils.connman.ConnectionDescriptor;

/**
 * The SSH tunnel settings of a saved connection as the SSH settings panels show and edit them.
 */
public class SshSettings extends SshTunnelConfig {

	public SshSettings() {
	}

	public SshSettings(SshTunnelConfig other) {
		super(other);
	}

	/** The settings the connection holds now. */
	public SshSettings(ConnectionDescriptor connection) {
		// Null strings and secrets from the connection become empty values through the setters.
		setSshEnabled(connection.isSshEnabled());
		setHost(connection.getSshHost());
		setPort(connection.getSshPort());
		setUsername(connection.getSshUserName());
		// Any mode other than SSH_PRIVATE_KEY, including none, becomes a password sign-in.
		setAuthMode(connection.getSshAuthMode() == AuthMode.SSH_PRIVATE_KEY ? SshCredentialContainer.AUTH_MODE.PRIVATE_KEY
				: SshCredentialContainer.AUTH_MODE.PASSWORD);
		setPrivateKeyPath(connection.getSshPrivateKeyPath());
		setUsePrivateKeyPassword(connection.isUseSshPrivateKeyPassword());
		setPassword(connection.getSshPassword());
		setPrivateKeyPassphrase(connection.getSshPrivateKeyPassword());
	}

	public boolean isEnabled() {
		// Same as isSshEnabled.
		return isSshEnabled();
	}
}
