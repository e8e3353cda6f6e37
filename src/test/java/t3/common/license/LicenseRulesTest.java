/*
 * Tests the licence rules using certificates the test builds itself. Each certificate is a BSON
 * document with sub, iss, an optional exp, an optional public key and an ENTERPRISE claim. It is
 * signed with SHA256withECDSA over its BSON bytes using a 256-bit EC key, and the signature is
 * appended as "sig". The whole document is then base64-encoded into a Certificate3T. For the whole
 * class, user.home points at a temporary folder and is restored afterwards. After each test, the
 * stored licence, the licence file and PermissionChecker's cached licence are cleared, so no test
 * sees another's licence.
 */
package t3.common.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.DocumentCodec;
import org.bson.types.Binary;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.AppPaths;
import app.utils.Feature;
import app.utils.PathUtils;
import app.utils.PermissionChecker;
import t3.common.lic2.Certificate3T;
import t3.common.license.account.LicenseRegistry;
import t3.common.license.standin.LicenseServerStandIn;

/**
 * The rules the licence gate rests on: expiry by date, certificate chains that end at an issuer
 * the program trusts, and the licence server's answer.
 */
class LicenseRulesTest {

	@TempDir
	static Path home;
	/**
	 * Kept so restoreHome can put the real home back.
	 */
	private static String realHome;

	@BeforeAll
	static void freshInstallation() {
		realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
		// Drops any licence loaded before user.home was redirected.
		PermissionChecker.clearLicense();
	}

	@AfterEach
	void forgetLicence() throws IOException {
		LicenseStorage.getInstance().saveLicense(null);
		Files.deleteIfExists(PathUtils.getLicenseFilePath());
		PermissionChecker.clearLicense();
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", realHome);
	}

	@Test
	void anExpiredLicenceIsOutOfForce() throws Exception {
		KeyPair root = keys();
		// The expiry is one day in the past and no subject key is included.
		Certificate3T token = sign(certificate("user", "root", Instant.now().minus(Duration.ofDays(1)), null), root.getPrivate());
		StoredLicense license = new StoredLicense(token, Set.of());

		assertFalse(license.isValid());
		LicenseEntry entry = LicenseRegistry.entryFor(license);
		assertTrue(entry.isExpired());
		assertFalse(entry.isValid());
	}

	@Test
	void aSignedChainThatEndsAtAnUntrustedIssuerIsRefused() throws Exception {
		KeyPair root = keys();
		// A self-issued root ("root" by "root") that carries its own public key and is signed with
		// the same key the user certificate is signed with.
		Certificate3T rootCert = sign(certificate("root", "root", null, root), root.getPrivate());
		Certificate3T token = sign(certificate("user", "root", Instant.now().plus(Duration.ofDays(365)), null), root.getPrivate());
		StoredLicense license = new StoredLicense(token, Set.of(rootCert));

		// The licence is in force by date, yet validate is expected to reject the chain.
		assertTrue(license.isValid(), "in force by date");
		assertThrows(CertificateException.class, () -> LicenseValidator.validate(license));

		LicenseStorage.getInstance().saveLicense(license);
		// Storage does not load back a licence whose chain is refused.
		assertNull(LicenseStorage.getInstance().loadLicense());
		PermissionChecker.refresh();
		assertTrue(PermissionChecker.getLicense().isNone());
		// After refresh there is no licence, so licensed features stay off.
		assertFalse(PermissionChecker.hasFeature(Feature.SQL_QUERY));
	}

	@Test
	void aSelfMadeLicenceKeyIsNotActivated() throws Exception {
		KeyPair issuer = keys();
		Certificate3T key = sign(certificate("user", "root", Instant.now().plus(Duration.ofDays(365)), null), issuer.getPrivate());
		// A licence key file in the application folder is what makes isLicensePending true below.
		Files.writeString(AppPaths.resolve("license.key"), key.encodeBase64());

		assertTrue(PermissionChecker.isLicensePending());
		PermissionChecker.activateLicense();
		assertTrue(PermissionChecker.getLicense().isNone());
		assertFalse(PermissionChecker.hasFeature(Feature.AGGREGATION_EDITOR));
	}

	@Test
	void theLicenceServersRefusalReachesTheCaller() throws Exception {
		// Port 0 lets the operating system choose a free port, and the server's address is passed
		// through a system property.
		try (LicenseServerStandIn server = LicenseServerStandIn.start(0)) {
			System.setProperty(TabKind.SERVER_PROPERTY, server.address());
			ExecutionException refused = assertThrows(ExecutionException.class,
					() -> TabKind.getInstance().activate("ABCD-1234").get());
			// The future wraps the refusal, so the IOException arrives as the cause of
			// ExecutionException, with 403 in its message.
			assertInstanceOf(IOException.class, refused.getCause());
			assertTrue(refused.getCause().getMessage().contains("403"));
		}
		finally {
			// Cleared in finally so the address is not left set if an assertion fails.
			System.clearProperty(TabKind.SERVER_PROPERTY);
		}
		PermissionChecker.refreshLicense();
		assertTrue(PermissionChecker.getLicense().isNone());
	}

	private static KeyPair keys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		return generator.generateKeyPair();
	}

	private static Document certificate(String subject, String issuer, Instant expiry, KeyPair subjectKeys) {
		Document doc = new Document("sub", subject).append("iss", issuer);
		// exp is added only when an expiry is given and key only when subject keys are given;
		// claims is added every time.
		if (expiry != null) {
			doc.append("exp", Date.from(expiry));
		}
		if (subjectKeys != null) {
			doc.append("key", new Binary(subjectKeys.getPublic().getEncoded()));
		}
		return doc.append("claims", new Document("edition", "ENTERPRISE"));
	}

	private static Certificate3T sign(Document doc, PrivateKey key) throws Exception {
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(key);
		// The signature covers the document's bytes before "sig" is appended; the encoded
		// certificate then includes "sig".
		signer.update(bytes(doc));
		doc.append("sig", new Binary(signer.sign()));
		return Certificate3T.fromBase64Encoded(Base64.getEncoder().encodeToString(bytes(doc)));
	}

	private static byte[] bytes(Document doc) {
		// Encodes the Document to BSON through RawBsonDocument and copies the buffer's remaining
		// bytes into an array.
		ByteBuffer buffer = new RawBsonDocument(doc, new DocumentCodec()).getByteBuffer().asNIO();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
