/*
 * Holds a detached copy of a connection's TLS settings for the SSL panel. The constructor reads
 * them from a ConnectionSettings, the setters change only this copy, and applyTo writes the copy
 * back. The protocol and socket timeout are kept as strings.
 */
package t3.utils.connman.ssl;

import app.utils.connman.ConnectionSettings;
import app.utils.connman.mongodb.TlsVersion;
import t3.utils.ssl.CertificateTrust;

/**
 * The TLS settings of a connection as the SSL settings panel shows and edits them (the client
 * certificate's password is kept apart, in the secret store).
 */
public final class SslSettings {

	private boolean sslEnabled;
	private CertificateTrust sslMode;
	private String rootCaPath;
	private boolean credentialsFlag;
	private String clientCertPath;
	private String protocol;
	private String socketTimeout;

	/**
	 * All fields start null or false. applyTo from such an object turns TLS and the credentials
	 * flag off and clears both paths, but it leaves the trust mode, protocol and timeout as they
	 * were.
	 */
	public SslSettings() {
	}

	/** The settings the connection holds now. */
	public SslSettings(ConnectionSettings connection) {
		sslEnabled = connection.isSslEnabled();
		sslMode = connection.getSslMode();
		rootCaPath = connection.getRootCaPath();
		credentialsFlag = connection.isCredentialsFlag();
		clientCertPath = connection.getClientCertPath();
		TlsVersion version = connection.getProtocol();
		// With no TlsVersion the protocol stays null, which later makes applyTo keep the
		// connection's protocol unchanged.
		protocol = version == null ? null : version.getProtocol();
		socketTimeout = connection.getSocketTimeoutString();
	}

	/** Puts these settings on the connection. */
	public void applyTo(ConnectionSettings connection) {
		connection.setSslEnabled(sslEnabled);
		// A null mode leaves the connection's trust mode untouched. The paths below are written
		// even when null, so they clear the connection's values.
		if (sslMode != null) {
			connection.setSslMode(sslMode);
		}
		connection.setRootCaPath(rootCaPath);
		connection.setCredentialsFlag(credentialsFlag);
		connection.setClientCertPath(clientCertPath);
		if (protocol != null) {
			connection.setProtocolFromString(protocol);
		}
		// A null timeout keeps the connection's current timeout. Any other string goes through the
		// connection's own parsing in setSocketTimeoutString.
		if (socketTimeout != null) {
			connection.setSocketTimeoutString(socketTimeout);
		}
	}

	public boolean isSslEnabled() {
		return sslEnabled;
	}

	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public CertificateTrust getSslMode() {
		return sslMode;
	}

	public void setSslMode(CertificateTrust sslMode) {
		this.sslMode = sslMode;
	}

	public String getRootCaPath() {
		return rootCaPath;
	}

	public void setRootCaPath(String rootCaPath) {
		this.rootCaPath = rootCaPath;
	}

	public boolean isCredentialsFlag() {
		return credentialsFlag;
	}

	public void setCredentialsFlag(boolean credentialsFlag) {
		this.credentialsFlag = credentialsFlag;
	}

	public String getClientCertPath() {
		return clientCertPath;
	}

	public void setClientCertPath(String clientCertPath) {
		this.clientCertPath = clientCertPath;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(String socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
}
