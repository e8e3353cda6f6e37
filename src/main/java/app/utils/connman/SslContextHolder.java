/*
 * Turns a connection's settings into an SSLContext: createContext picks the protocol, then gets
 * the client identity from keyManagers and the server trust from trustManagers, and passes both to
 * SSLContext.init. Trust comes from one of three modes: a trust manager that passes every check, a
 * KeyStore of X.509 certificates read from files, or encoded certificate bytes held in the
 * settings' credentials; any other mode leaves the JVM default. The client identity is read as
 * PKCS#12, or parsed from PEM into an in-memory PKCS#12 store. A missing or bad file raises
 * IOException or GeneralSecurityException, so no context is built.
 */
package app.utils.connman;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

import app.utils.connman.mongodb.TlsVersion;
import t3.utils.crypto.secret.SecureValue;
import t3.utils.ssl.CertificateTrust;

/**
 * Builds the SSLContext a TLS connection uses from its settings: which server certificates are
 * trusted (any, the CA certificates of a file, or the certificate taken from the OS store), the
 * client certificate (PKCS#12 or PEM with its private key) and the protocol version.
 */
public class SslContextHolder {

	/**
	 * Only getScope returns this; building the context does not read it.
	 */
	private final SslContextScope scope;

	public SslContextHolder(SslContextScope scope) {
		this.scope = scope;
	}

	public SslContextScope getScope() {
		return scope;
	}

	public SSLContext createContext(ConnectionSettings settings) throws GeneralSecurityException, IOException {
		TlsVersion protocol = settings.getProtocol();
		// With no protocol set, the protocol name of the TLS constant is used.
		SSLContext context = SSLContext.getInstance(protocol == null ? TlsVersion.TLS.getProtocol() : protocol.getProtocol());
		// A null SecureRandom makes JSSE use its default source, and null key or trust managers
		// also fall back to the JVM defaults.
		context.init(keyManagers(settings), trustManagers(settings), null);
		return context;
	}

	/** Null (the JVM default) when the trust is not set by the connection. */
	private static TrustManager[] trustManagers(ConnectionSettings settings) throws GeneralSecurityException, IOException {
		CertificateTrust trust = settings.getCertPreference();
		List<Certificate> cas = new ArrayList<>();
		// The trust preference must not be null, since a switch on a null enum throws
		// NullPointerException.
		switch (trust) {
			case ACCEPT_ANY:
				return new TrustManager[] { new AcceptAnyTrustManager() };
			case FROM_FILE:
				// In this mode the main CA file is always read. The three extra files count only
				// when isRootCaEnabled holds, and blank entries are skipped.
				cas.addAll(readCertificates(Paths.get(settings.getRootCaPath())));
				if (settings.isRootCaEnabled()) {
					for (String extra : new String[] { settings.getRootCaOne(), settings.getRootCaTwo(), settings.getRootCaThree() }) {
						if (StringUtils.isNotBlank(extra)) {
							cas.addAll(readCertificates(Paths.get(extra)));
						}
					}
				}
				break;
			case FROM_OS:
				// The chosen OS certificate is expected as encoded bytes in the credentials.
				// generateCertificates reads every certificate in them, so a chain is accepted
				// too.
				byte[] pem = settings.credentials.getCredentialsBytes();
				if (pem == null || pem.length == 0) {
					throw new IOException("No certificate from the operating system store is set for this connection");
				}
				try (InputStream in = new ByteArrayInputStream(pem)) {
					cas.addAll(CertificateFactory.getInstance("X.509").generateCertificates(in));
				}
				break;
			default:
				return null;
		}
		KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream gives an empty store that holds only the collected CAs, so
		// the JVM's default CAs are not trusted in these two modes.
		store.load(null, null);
		int i = 0;
		for (Certificate ca : cas) {
			// Aliases must be unique in the store: two certificates in the main file plus one
			// extra file give ca0, ca1 and ca2.
			store.setCertificateEntry("ca" + i++, ca);
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		return factory.getTrustManagers();
	}

	private static List<Certificate> readCertificates(Path file) throws GeneralSecurityException, IOException {
		// A missing path or a directory gets a plain message before any stream is opened.
		if (!Files.isRegularFile(file)) {
			throw new IOException("The CA certificate file " + file + " does not exist");
		}
		try (InputStream in = Files.newInputStream(file)) {
			List<Certificate> certificates = new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
			// An empty result is rejected so that such a file cannot quietly leave the trust store
			// empty.
			if (certificates.isEmpty()) {
				throw new IOException("The file " + file + " holds no certificate");
			}
			return certificates;
		}
	}

	/** Null (no client certificate) when none is set. */
	private static KeyManager[] keyManagers(ConnectionSettings settings) throws GeneralSecurityException, IOException {
		String path = settings.getClientCertPath();
		if (StringUtils.isBlank(path)) {
			return null;
		}
		SecureValue password = settings.getPassword();
		// When no credentials are set, an empty password is used.
		char[] chars = settings.isCredentialsSet() ? password.getChars() : new char[0];
		try {
			KeyStore store;
			String lower = path.toLowerCase(Locale.ROOT);
			// The format is chosen by extension only, ignoring case: .p12 and .pfx are read as
			// PKCS#12, and any other name is parsed as PEM.
			if (lower.endsWith(".p12") || lower.endsWith(".pfx")) {
				store = KeyStore.getInstance("PKCS12");
				try (InputStream in = Files.newInputStream(Paths.get(path))) {
					store.load(in, chars);
				}
			} else {
				store = readPemKeyStore(Paths.get(path), chars);
			}
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same characters unlock the store and its key entry, which is why readPemKeyStore
			// protects the key with this password.
			factory.init(store, chars);
			return factory.getKeyManagers();
		} finally {
			// The password characters are overwritten once the managers exist, whether building
			// them worked or failed.
			java.util.Arrays.fill(chars, '\0');
		}
	}

	/** A PEM file with the client certificate (chain) and its private key, maybe encrypted. */
	private static KeyStore readPemKeyStore(Path file, char[] password) throws GeneralSecurityException, IOException {
		String text = Files.readString(file, StandardCharsets.US_ASCII);
		PrivateKey key = null;
		List<Certificate> chain = new ArrayList<>();
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		try (Reader reader = new StringReader(text); PEMParser parser = new PEMParser(reader)) {
			// Every object in the file is read in turn. A later key replaces an earlier one, while
			// each certificate is appended to the chain in file order.
			for (Object item = parser.readObject(); item != null; item = parser.readObject()) {
				try {
					// Four key forms are accepted: OpenSSL key pairs, plain or encrypted, and
					// PKCS#8 keys, plain or encrypted. PEM objects other than these and
					// certificates are ignored.
					if (item instanceof PEMKeyPair pair) {
						key = converter.getKeyPair(pair).getPrivate();
					} else if (item instanceof PEMEncryptedKeyPair pair) {
						key = converter.getKeyPair(pair.decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password))).getPrivate();
					} else if (item instanceof PrivateKeyInfo info) {
						key = converter.getPrivateKey(info);
					} else if (item instanceof PKCS8EncryptedPrivateKeyInfo info) {
						key = converter.getPrivateKey(info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password)));
					} else if (item instanceof org.bouncycastle.cert.X509CertificateHolder holder) {
						chain.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(holder.getEncoded())));
					}
				} catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
					// A failed decryption is reported as GeneralSecurityException naming the file.
					throw new GeneralSecurityException("Cannot decrypt the private key of " + file + ": wrong password?", e);
				}
			}
		}
		if (key == null || chain.isEmpty()) {
			throw new IOException("The client certificate file " + file + " must hold the certificate and its private key");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		// setKeyEntry treats the first certificate of the chain as the one belonging to the key,
		// so the file should list it first.
		store.setKeyEntry("client", key, password, chain.toArray(new Certificate[0]));
		return store;
	}

	/** Trusts every server certificate ("accept any"). */
	private static final class AcceptAnyTrustManager extends X509ExtendedTrustManager {
		/**
		 * Each check returns without throwing, which JSSE takes as acceptance. The Socket and
		 * SSLEngine variants are overridden too, so JSSE calls these empty versions directly.
		 */
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// An empty array: no issuer names are offered to the peer.
			return new X509Certificate[0];
		}
	}
}
