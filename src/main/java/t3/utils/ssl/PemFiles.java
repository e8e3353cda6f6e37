package t3.utils.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * PEM files with a certificate (chain) and its private key: read with the key decrypted by its
 * passphrase, and written back with the key in the clear (for a tool that takes no passphrase).
 */
public final class PemFiles {

	private PemFiles() {
	}

	/**
	 * The certificates and the private keys of a PEM file, encrypted keys decrypted with the
	 * passphrase.
	 *
	 * @throws CertificateException when the file cannot be read or a key not decrypted
	 */
	public static Pair<List<Certificate>, List<PrivateKey>> decrypt(String path, char[] passphrase) throws CertificateException {
		List<Certificate> certificates = new ArrayList<>();
		List<PrivateKey> keys = new ArrayList<>();
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		// PEM text is ASCII; reader and parser are closed together.
		try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.US_ASCII); PEMParser parser = new PEMParser(reader)) {
			// readObject returns null at the end of the file.
			for (Object item = parser.readObject(); item != null; item = parser.readObject()) {
				// Four key forms are read: traditional OpenSSL key pairs and PKCS#8 keys, each
				// plain or encrypted.
				if (item instanceof PEMKeyPair pair) {
					keys.add(converter.getKeyPair(pair).getPrivate());
				} else if (item instanceof PEMEncryptedKeyPair pair) {
					// Only encrypted keys use the passphrase; one that fails to decrypt fails the
					// whole read.
					keys.add(converter.getKeyPair(pair.decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(passphrase))).getPrivate());
				} else if (item instanceof PrivateKeyInfo info) {
					keys.add(converter.getPrivateKey(info));
				} else if (item instanceof PKCS8EncryptedPrivateKeyInfo info) {
					keys.add(converter.getPrivateKey(info.decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passphrase))));
				} else if (item instanceof X509CertificateHolder holder) {
					// Converted from its DER encoding into a JCA certificate.
					certificates.add(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(holder.getEncoded())));
				}
			}
		} catch (IOException | org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.pkcs.PKCSException e) {
			// Read, provider and decryption errors all surface as one CertificateException naming
			// the file.
			throw new CertificateException("Cannot read the certificate file " + path + ": " + e.getMessage(), e);
		}
		// Either list may be empty; a file with no PEM objects gives two empty lists.
		return new Pair<>(certificates, keys);
	}

	/** The certificates, then the keys (unencrypted), as PEM text. */
	public static String toPem(List<Certificate> certificates, List<PrivateKey> keys) throws CertificateException {
		StringWriter text = new StringWriter();
		// Closing the writer flushes it, so the text is read only after the try block.
		try (JcaPEMWriter writer = new JcaPEMWriter(text)) {
			for (Certificate certificate : certificates) {
				writer.writeObject(certificate);
			}
			for (PrivateKey key : keys) {
				// Keys are written unencrypted.
				writer.writeObject(key);
			}
		} catch (IOException e) {
			throw new CertificateException("Cannot write the certificate as PEM: " + e.getMessage(), e);
		}
		return text.toString();
	}
}
