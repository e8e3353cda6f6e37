package app.session;

import java.util.UUID;

import t3.utils.connman.ssl.SslSettings;
import t3.utils.prefs.PropertyStore;
import t3.utils.ssl.CertificateTrust;
import app.utils.connman.ConnectionSettings;

/**
 * Stores and restores the TLS settings that the user changed locally on a managed connection
 * (the client certificate's password is kept in the secret store).
 */
public enum ConnectionConfigurator {
	INSTANCE;

	/**
	 * Keys are "<connection id>.<field>" in this one store, shared by all connections.
	 */
	private static final String STORE_NAME = "access_manager_ssl";
	private static final String FLAG = "override";

	public boolean hasOverride(UUID connectionId) {
		// Only the flag marks an override; stored fields without it are ignored by apply.
		return connectionId != null && "1".equals(store().getProperty(connectionId + "." + FLAG));
	}

	public void save(UUID connectionId, SslSettings ssl) {
		if (connectionId == null || ssl == null) {
			return;
		}
		PropertyStore store = store();
		String prefix = connectionId + ".";
		store.setProperty(prefix + FLAG, "1");
		store.setProperty(prefix + "sslEnabled", Boolean.toString(ssl.isSslEnabled()));
		store.setProperty(prefix + "sslMode", ssl.getSslMode() == null ? null : ssl.getSslMode().name());
		store.setProperty(prefix + "rootCaPath", ssl.getRootCaPath());
		store.setProperty(prefix + "clientCertificate", Boolean.toString(ssl.isCredentialsFlag()));
		store.setProperty(prefix + "clientCertPath", ssl.getClientCertPath());
		store.setProperty(prefix + "protocol", ssl.getProtocol());
		store.setProperty(prefix + "socketTimeout", ssl.getSocketTimeout());
		store.save();
	}

	/** Drops the local TLS settings of the connection; a null id is ignored. */
	public void clear(UUID connectionId) {
		if (connectionId == null) {
			return;
		}
		PropertyStore store = store();
		String prefix = connectionId + ".";
		// Must list every key that save writes; a key left out here would survive the clear.
		for (String key : new String[] { FLAG, "sslEnabled", "sslMode", "rootCaPath", "clientCertificate", "clientCertPath",
				"protocol", "socketTimeout" }) {
			store.setProperty(prefix + key, null);
		}
		store.save();
	}

	/** Puts the local TLS settings on the connection, when there are any. */
	public void apply(ConnectionSettings connection) {
		// The id is the one set from the server id, so an override stays with that server across
		// loads.
		if (connection == null || !hasOverride(connection.getId())) {
			return;
		}
		PropertyStore store = store();
		String prefix = connection.getId() + ".";
		SslSettings ssl = new SslSettings();
		// A missing value parses as false.
		ssl.setSslEnabled(Boolean.parseBoolean(store.getProperty(prefix + "sslEnabled")));
		String mode = store.getProperty(prefix + "sslMode");
		if (mode != null) {
			try {
				// Needs the exact constant name, as name() wrote it in save.
				ssl.setSslMode(CertificateTrust.valueOf(mode));
			} catch (IllegalArgumentException e) {
				// an unknown mode keeps the server's
			}
		}
		ssl.setRootCaPath(store.getProperty(prefix + "rootCaPath"));
		ssl.setCredentialsFlag(Boolean.parseBoolean(store.getProperty(prefix + "clientCertificate")));
		ssl.setClientCertPath(store.getProperty(prefix + "clientCertPath"));
		ssl.setProtocol(store.getProperty(prefix + "protocol"));
		ssl.setSocketTimeout(store.getProperty(prefix + "socketTimeout"));
		ssl.applyTo(connection);
	}

	private static PropertyStore store() {
		return PropertyStore.forName(STORE_NAME);
	}
}
