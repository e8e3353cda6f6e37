/*
 * Saves an SSH tunnel configuration per connection id and rebuilds it onto a ConnectionSettings.
 * Plain settings go to a per-connection SshSettingsStore as strings, while the password and key
 * passphrase go to SecretStore keyed by the id's string form. save also writes a FLAG property,
 * and apply does nothing unless hasOverride reports the store as overridden. clear removes every
 * property and overwrites both secrets with empty SecureValues.
 */
package app.session;

import java.util.UUID;

import app.utils.connman.SecretStore;
import app.utils.connman.ConnectionSettings;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;
import t3.utils.ssh.SshTunnelConfig;

/**
 * Stores and restores SSH tunnel settings scoped to one connection.
 */
public enum SshConfigStore {
	/**
	 * Single enum constant, so all callers share one stateless instance; every store is built
	 * fresh from the connection id on each call.
	 */
	INSTANCE;

	private static final int DEFAULT_SSH_PORT = 22;

	public boolean hasOverride(UUID connectionId) {
		// A null id gives false without building a store, which also makes apply skip it through
		// skipApply.
		return connectionId != null && new SshSettingsStore(connectionId).isOverridden();
	}

	public void clear(UUID connectionId) {
		if (connectionId == null) {
			return;
		}
		SshSettingsStore store = new SshSettingsStore(connectionId);
		// Walks every SshProperty value, FLAG included, so nothing for this connection is left in
		// the property store.
		for (SshProperty property : SshProperty.values()) {
			store.removeProperty(property);
		}
		// Secrets are overwritten with empty SecureValues rather than removed, the same value
		// passwordOrEmpty returns for a missing secret.
		SecretStore.INSTANCE.setSSHPassword(connectionId.toString(), new SecureValue());
		SecretStore.INSTANCE.setSSHPrivateKeyPassphrase(connectionId.toString(), new SecureValue());
	}

	public void save(UUID connectionId, SshTunnelConfig sshConfig) {
		if (connectionId == null || sshConfig == null) {
			return;
		}
		SshSettingsStore store = new SshSettingsStore(connectionId);
		store.setProperty(SshProperty.FLAG, "1");
		store.setProperty(SshProperty.USE_SSH, Boolean.toString(sshConfig.isSshEnabled()));
		store.setProperty(SshProperty.HOST, nullToEmpty(sshConfig.getHost()));
		store.setProperty(SshProperty.PORT, Integer.toString(sshConfig.getPort()));
		// A null auth mode is saved as PASSWORD, the same default parseAuthMode uses when the
		// property is missing.
		store.setProperty(SshProperty.AUTH, sshConfig.getAuthMode() == null ? AUTH_MODE.PASSWORD.toString()
				: sshConfig.getAuthMode().toString());
		store.setProperty(SshProperty.USERNAME, nullToEmpty(sshConfig.getUsername()));
		store.setProperty(SshProperty.PRIVATE_KEY_PATH, nullToEmpty(sshConfig.getPrivateKeyPath()));
		store.setProperty(SshProperty.USE_PRIVATE_KEY_PWD, Boolean.toString(sshConfig.isUsePrivateKeyPassword()));
		// Secrets go to SecretStore, not the property store; null becomes an empty
		// SecureValue.
		SecretStore.INSTANCE.setSSHPassword(connectionId.toString(), passwordOrEmpty(sshConfig.getPassword()));
		SecretStore.INSTANCE.setSSHPrivateKeyPassphrase(
				connectionId.toString(), passwordOrEmpty(sshConfig.getPrivateKeyPassphrase()));
	}

	public void apply(ConnectionSettings conn) {
		if (skipApply(conn)) {
			return;
		}
		// SecretStore is keyed by the id's string form, while SshSettingsStore takes the UUID
		// itself, matching how save wrote both.
		String connectionId = conn.getId().toString();
		SshSettingsStore store = new SshSettingsStore(conn.getId());
		SshTunnelConfig sshConfig = new SshTunnelConfig();
		sshConfig.setSshEnabled(store.getBooleanProperty(SshProperty.USE_SSH));
		sshConfig.setHost(store.getPropertyOrEmpty(SshProperty.HOST));
		// The port goes through parsePort, so a missing or unreadable value falls back to 22
		// instead of throwing.
		sshConfig.setPort(parsePort(store.getProperty(SshProperty.PORT)));
		sshConfig.setAuthMode(parseAuthMode(store.getProperty(SshProperty.AUTH)));
		sshConfig.setUsername(store.getPropertyOrEmpty(SshProperty.USERNAME));
		sshConfig.setPrivateKeyPath(store.getPropertyOrEmpty(SshProperty.PRIVATE_KEY_PATH));
		sshConfig.setUsePrivateKeyPassword(store.getBooleanProperty(SshProperty.USE_PRIVATE_KEY_PWD));
		sshConfig.setPassword(passwordOrEmpty(SecretStore.INSTANCE.getSSHPassword(connectionId)));
		sshConfig.setPrivateKeyPassphrase(passwordOrEmpty(SecretStore.INSTANCE.getSSHPrivateKeyPassphrase(connectionId)));
		// Called only once every field, secrets included, has been set on the new config and
		// before it is handed to the connection.
		sshConfig.afterLoad();
		conn.setSshSettings(sshConfig);
	}

	private boolean skipApply(ConnectionSettings conn) {
		return conn == null
				|| conn.getId() == null
				|| !hasOverride(conn.getId());
	}

	/**
	 * Null, empty or non-numeric text gives 22; for example "2222" gives 2222, while "" and "abc"
	 * both give 22.
	 */
	private static int parsePort(String port) {
		if (port == null || port.isEmpty()) {
			return DEFAULT_SSH_PORT;
		}
		try {
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			return DEFAULT_SSH_PORT;
		}
	}

	private static AUTH_MODE parseAuthMode(String authMode) {
		// Null maps to PASSWORD; any other text is left to AUTH_MODE.fromString.
		return authMode == null ? AUTH_MODE.PASSWORD : AUTH_MODE.fromString(authMode);
	}

	private static SecureValue passwordOrEmpty(SecureValue password) {
		return password == null ? new SecureValue() : password;
	}

	/**
	 * Writes "" in place of null, so the store never gets a null value for host, username or key
	 * path.
	 */
	private String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
