package eldanex.gui.chatGPT;

import com.azure.core.http.ProxyOptions;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.Authenticator;
import okhttp3.Credentials;

import t3.utils.security.certs.CertificateStore;

/**
 * TLS and proxy helpers of the AI helper's HTTP clients.
 */
public final class TlsSupport {

	private TlsSupport() {
	}

	/** Trusts the certificates of the program's certificate store (runtime authorities and the user's). */
	public static TrustManagerFactory createTrustManagerFactory() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// A key store must be loaded before entries are set; loading from null gives an empty
		// store.
		keyStore.load(null, null);
		List<X509Certificate> certificates = CertificateStore.INSTANCE.getCertificates();
		for (int i = 0; i < certificates.size(); i++) {
			// Aliases only need to be distinct within this store, and the index makes them so.
			keyStore.setCertificateEntry("cert-" + i, certificates.get(i));
		}
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		return factory;
	}

	/** Trusts the Java runtime's certificate authorities only. */
	public static TrustManagerFactory defaultTrustManagerFactory() throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// With a null key store, the factory falls back to the runtime's default trust store.
		factory.init((KeyStore) null);
		return factory;
	}

	public static SSLContext createSslContext(TrustManagerFactory trustManagerFactory) throws Exception {
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers, so no client certificate is offered; a null random uses the default
		// source.
		context.init(null, trustManagerFactory.getTrustManagers(), null);
		return context;
	}

	/** Answers the proxy's 407 with the configured user and password, when the proxy has them. */
	public static Optional<Authenticator> createProxyAuthenticator(ProxyOptions proxyOptions) {
		// With no user name there is nothing to answer a 407 with, so no authenticator is set.
		if (proxyOptions == null || proxyOptions.getUsername() == null) {
			return Optional.empty();
		}
		String credential = Credentials.basic(proxyOptions.getUsername(),
				proxyOptions.getPassword() != null ? proxyOptions.getPassword() : "");
		return Optional.of((route, response) -> {
			// Once sent and refused again, give up instead of retrying forever.
			if (response.request().header("Proxy-Authorization") != null) {
				return null;
			}
			return response.request().newBuilder().header("Proxy-Authorization", credential).build();
		});
	}

	/** The certificates as concatenated PEM blocks. */
	public static String toPem(List<X509Certificate> certificates) throws Exception {
		// Base64 lines of 64 characters, joined by newlines. The encoder adds no newline after the
		// last line, so the END line starts with one.
		Base64.Encoder encoder = Base64.getMimeEncoder(64, new byte[] { '\n' });
		StringBuilder pem = new StringBuilder();
		for (X509Certificate certificate : certificates) {
			pem.append("-----BEGIN CERTIFICATE-----\n")
					.append(encoder.encodeToString(certificate.getEncoded()))
					.append("\n-----END CERTIFICATE-----\n");
		}
		return pem.toString();
	}
}
