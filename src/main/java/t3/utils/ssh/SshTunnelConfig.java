/*
 * Holds one connection's SSH tunnel settings, starting from empty strings, port 22, password
 * sign-in and empty secure values. The setters for strings and secrets turn null into those empty
 * values. afterLoad repairs a null mode and drops an unused passphrase from a loaded form.
 */
package t3.utils.ssh;

import t3.utils.crypto.secret.SecureValue;
import t3.utils.ssh.SshCredentialContainer.AUTH_MODE;

/**
 * The SSH tunnel settings of a connection: the SSH server, the user and how the user signs in.
 */
public class SshTunnelConfig {

	public static final int DEFAULT_PORT = 22;

	private boolean sshEnabled;
	private String host = "";
	private int port = DEFAULT_PORT;
	private AUTH_MODE authMode = AUTH_MODE.PASSWORD;
	private String username = "";
	private String privateKeyPath = "";
	private boolean usePrivateKeyPassword;
	private SecureValue password = new SecureValue();
	private SecureValue privateKeyPassphrase = new SecureValue();

	public SshTunnelConfig() {
	}

	public SshTunnelConfig(SshTunnelConfig other) {
		sshEnabled = other.sshEnabled;
		host = other.host;
		port = other.port;
		authMode = other.authMode;
		username = other.username;
		privateKeyPath = other.privateKeyPath;
		usePrivateKeyPassword = other.usePrivateKeyPassword;
		// Each secret gets a new SecureValue built from the other's, instead of sharing the
		// object.
		password = new SecureValue(other.password);
		privateKeyPassphrase = new SecureValue(other.privateKeyPassphrase);
	}

	/**
	 * Brings loaded values into line: a passphrase is kept only when the key uses one, and a
	 * missing mode is a password sign-in.
	 */
	public void afterLoad() {
		// setAuthMode accepts null, so this is where a null mode turns back into PASSWORD.
		if (authMode == null) {
			authMode = AUTH_MODE.PASSWORD;
		}
		if (!usePrivateKeyPassword) {
			// A passphrase left over with its checkbox off, e.g. one written by getSettings, is
			// replaced by an empty value.
			privateKeyPassphrase = new SecureValue();
		}
	}

	public boolean isSshEnabled() {
		return sshEnabled;
	}

	public void setSshEnabled(boolean sshEnabled) {
		this.sshEnabled = sshEnabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		// Only the host is trimmed here; the username and key path keep any surrounding spaces.
		this.host = host == null ? "" : host.trim();
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		// No range check: a -1 from an unreadable port field is stored as it is.
		this.port = port;
	}

	public AUTH_MODE getAuthMode() {
		return authMode;
	}

	public void setAuthMode(AUTH_MODE authMode) {
		this.authMode = authMode;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username == null ? "" : username;
	}

	public String getPrivateKeyPath() {
		return privateKeyPath;
	}

	public void setPrivateKeyPath(String privateKeyPath) {
		this.privateKeyPath = privateKeyPath == null ? "" : privateKeyPath;
	}

	public boolean isUsePrivateKeyPassword() {
		return usePrivateKeyPassword;
	}

	public void setUsePrivateKeyPassword(boolean usePrivateKeyPassword) {
		this.usePrivateKeyPassword = usePrivateKeyPassword;
	}

	public SecureValue getPassword() {
		return password;
	}

	public void setPassword(SecureValue password) {
		// Null becomes an empty SecureValue, so getPassword does not return null after this
		// setter.
		this.password = password == null ? new SecureValue() : password;
	}

	public SecureValue getPrivateKeyPassphrase() {
		return privateKeyPassphrase;
	}

	public void setPrivateKeyPassphrase(SecureValue privateKeyPassphrase) {
		this.privateKeyPassphrase = privateKeyPassphrase == null ? new SecureValue() : privateKeyPassphrase;
	}
}
