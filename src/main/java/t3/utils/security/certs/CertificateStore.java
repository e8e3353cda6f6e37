package t3.utils.security.certs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.pmw.tinylog.Logger;

import app.utils.AppPaths;

/**
 * The certificates the program trusts for HTTPS: the Java runtime's certificate authorities plus
 * the PEM certificates the user put in the "certificates" folder of the settings directory (for
 * example a company proxy or a local service).
 */
public final class CertificateStore {

	/**
	 * Holds no state: each call reads the runtime and the folder again.
	 */
	public static final CertificateStore INSTANCE = new CertificateStore();

	static final String FOLDER_NAME = "certificates";

	private CertificateStore() {
	}

	/** The folder whose .pem, .crt and .cer files are trusted as well. */
	public Path getUserCertificateFolder() {
		return AppPaths.resolve(FOLDER_NAME);
	}

	/** All trusted certificates: the runtime's authorities followed by the user's. */
	public List<X509Certificate> getCertificates() {
		// A new list on each call, so certificates added to the folder count at the next call.
		List<X509Certificate> certificates = new ArrayList<>(getDefaultCertificates());
		certificates.addAll(getUserCertificates());
		return certificates;
	}

	/** The certificate authorities the Java runtime trusts. */
	public List<X509Certificate> getDefaultCertificates() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes the factory use the runtime's default trust store.
			factory.init((KeyStore) null);
			List<X509Certificate> certificates = new ArrayList<>();
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager x509) {
					certificates.addAll(List.of(x509.getAcceptedIssuers()));
				}
			}
			return certificates;
		} catch (Exception e) {
			// Any failure gives an empty list, leaving only the user's certificates.
			Logger.error(e, "Could not read the trusted certificates of the Java runtime");
			return List.of();
		}
	}

	/** The certificates of the user's folder; unreadable files are logged and skipped. */
	public List<X509Certificate> getUserCertificates() {
		Path folder = getUserCertificateFolder();
		List<X509Certificate> certificates = new ArrayList<>();
		// A missing folder is not an error and is not logged.
		if (!Files.isDirectory(folder)) {
			return certificates;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.{pem,crt,cer}")) {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			for (Path file : files) {
				try (InputStream in = Files.newInputStream(file)) {
					// One file may hold several certificates, such as a PEM bundle; all of them
					// are read.
					for (Certificate certificate : factory.generateCertificates(in)) {
						if (certificate instanceof X509Certificate x509) {
							certificates.add(x509);
						}
					}
				} catch (Exception e) {
					// A file that fails adds none of its certificates; the other files are still
					// read.
					Logger.warn(e, "Skipping unreadable certificate file {}", file);
				}
			}
		} catch (IOException | java.security.cert.CertificateException e) {
			// Certificates read before a listing failure are still returned.
			Logger.error(e, "Could not list the certificates in {}", folder);
		}
		return certificates;
	}
}
