package app.utils.connman;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

import app.utils.connman.mongodb.TlsVersion;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.ssl.CertificateTrust;

/**
 * The TLS settings of a MongoDB connection: whether TLS is used, how the server certificate is
 * trusted (CA file, a certificate from the OS store, or any), the client certificate and its
 * password, the protocol version, the SNI host name and whether invalid host names are allowed.
 * <p>
 * The client certificate path, CA path and password are read from the SecretStore unless the
 * connection keeps its secrets itself.
 */
public class DocumentPath {

	private boolean useSsl;
	/**
	 * Never null: setTrustMode turns null into DEFAULT.
	 */
	private CertificateTrust trust = CertificateTrust.DEFAULT;
	private boolean useClientCertificate;
	/**
	 * The setters turn null paths and a null certificate name into an empty string.
	 */
	private String clientCertPath = "";
	private String rootCaPath = "";
	/**
	 * Never null: setPassword replaces null with a new SecureValue.
	 */
	private SecureValue clientCertPassword = new SecureValue();
	private boolean useClientCertPassword;
	private boolean allowInvalidHostnames;
	/**
	 * protocol and sniHostName stay null until set and are handed out as they are.
	 */
	private TlsVersion protocol;
	private String sniHostName;
	/** The CA certificate picked from the OS store, PEM encoded, and its name. */
	private byte[] osCertificate;
	private String osCertificateName = "";

	// ---- TLS on or off ----

	public boolean isSslEnabled() {
		return useSsl;
	}

	public boolean isCompressionEnabled() {
		return useSsl;
	}

	public void setCompressionEnabled(boolean useSsl) {
		this.useSsl = useSsl;
	}

	// ---- trust ----

	public CertificateTrust getTrustMode() {
		return trust;
	}

	public void setTrustMode(CertificateTrust trust) {
		this.trust = trust == null ? CertificateTrust.DEFAULT : trust;
	}

	public CertificateTrust getCertificateType() {
		return getTrustMode();
	}

	public void setCertificateType(CertificateTrust trust) {
		setTrustMode(trust);
	}

	public CertificateTrust getCredentialsPassword() {
		return getTrustMode();
	}

	public void setConnectionSecret(CertificateTrust trust) {
		setTrustMode(trust);
	}

	public String getRootCaPath(boolean localSecrets, Supplier<String> connectionId) {
		// With local secrets, the field is used. Otherwise the SecretStore's value is used,
		// falling back to the field when the store gives none or an empty one. connectionId is
		// asked only in that case.
		return localSecrets ? rootCaPath : StringUtils.defaultIfEmpty(SecretStore.INSTANCE.getRootCAPath(connectionId.get()), rootCaPath);
	}

	public String getRootCaPathRaw() {
		return rootCaPath;
	}

	public void setRootCaPath(String rootCaPath) {
		this.rootCaPath = StringUtils.defaultString(rootCaPath);
	}

	public byte[] getCredentialsBytes() {
		return osCertificate;
	}

	public void setCredentialsBytes(byte[] pem) {
		// The array is kept as passed, not copied.
		this.osCertificate = pem;
	}

	public String getCredentialsFileName() {
		return osCertificateName;
	}

	public void setCredentialsFileName(String name) {
		this.osCertificateName = StringUtils.defaultString(name);
	}

	/**
	 * Writes the CA certificate picked from the OS store to a temporary PEM file (for the shell and
	 * the tools, which take a file) and returns its path. The certificate is public, so the
	 * connection's secret resolver is not needed for it.
	 */
	public String getCredentialsText(Function<String, SecureValue> resolver) throws IOException {
		// An absent or zero-length certificate is an error rather than an empty file.
		if (osCertificate == null || osCertificate.length == 0) {
			throw new IOException("No certificate from the operating system store is set");
		}
		// A new file on every call. It is deleted only when the JVM exits, and the resolver is not
		// used.
		Path file = Files.createTempFile("ca-", ".pem");
		file.toFile().deleteOnExit();
		Files.write(file, osCertificate);
		return file.toString();
	}

	// ---- client certificate ----

	public boolean isUseClientCertificate() {
		return useClientCertificate;
	}

	public void setUseClientCertificate(boolean useClientCertificate) {
		this.useClientCertificate = useClientCertificate;
	}

	public String getClientCertPath(boolean localSecrets, Supplier<String> connectionId) {
		return localSecrets ? clientCertPath : StringUtils.defaultIfEmpty(SecretStore.INSTANCE.getClientCertPath(connectionId.get()), clientCertPath);
	}

	public String getClientCertPathRaw() {
		return clientCertPath;
	}

	public void setClientCertPath(String clientCertPath) {
		this.clientCertPath = StringUtils.defaultString(clientCertPath);
	}

	/** The client certificate's password. */
	public SecureValue getPassword(boolean localSecrets, Supplier<String> connectionId) {
		if (localSecrets) {
			return clientCertPassword;
		}
		// Only a null from the SecretStore falls back to the field; any other value is returned as
		// it is.
		SecureValue stored = SecretStore.INSTANCE.getSSLClientCertPassword(connectionId.get());
		return stored == null ? clientCertPassword : stored;
	}

	public SecureValue getPasswordSecret() {
		return clientCertPassword;
	}

	public void setPassword(SecureValue password) {
		this.clientCertPassword = password == null ? new SecureValue() : password;
	}

	public boolean isCredentialsSet() {
		return useClientCertPassword;
	}

	public void setCredentialsSet(boolean useClientCertPassword) {
		this.useClientCertPassword = useClientCertPassword;
	}

	// ---- host names and protocol ----

	public boolean isCredentialsFlag() {
		return allowInvalidHostnames;
	}

	public void setCredentialsFlag(boolean allowInvalidHostnames) {
		this.allowInvalidHostnames = allowInvalidHostnames;
	}

	public TlsVersion getProtocol() {
		return protocol;
	}

	public void setProtocol(TlsVersion protocol) {
		this.protocol = protocol;
	}

	public TlsVersion getCredentialsFormat() {
		return protocol;
	}

	public String getSocketTimeoutString() {
		return sniHostName;
	}

	public void setSocketTimeoutString(String sniHostName) {
		this.sniHostName = sniHostName;
	}
}
