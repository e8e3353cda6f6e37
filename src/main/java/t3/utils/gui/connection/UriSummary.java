package t3.utils.gui.connection;

import app.utils.connman.ConnectionSettings;

/**
 * A short description of a connection's settings (without secrets), for when no connection string
 * can be written for it.
 */
final class UriSummary {

	private final ConnectionSettings connection;

	UriSummary(ConnectionSettings connection) {
		this.connection = connection;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		// Only settings without secrets are appended: no user name or password.
		text.append(connection.getClusterType()).append(' ').append(ConnectionStringMasker.hostList(connection));
		text.append(", authentication ").append(connection.getAuthMechanism().getDisplayName());
		text.append(", TLS ").append(connection.isUseSsl() ? "on" : "off");
		// The SSH part is added only when the tunnel is on. The port is printed as stored.
		if (connection.isSshTunnelEnabled()) {
			text.append(", SSH tunnel through ").append(connection.getSshHost()).append(':').append(connection.getSshPort());
		}
		return text.toString();
	}
}
