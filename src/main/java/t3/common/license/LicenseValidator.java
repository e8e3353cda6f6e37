package t3.common.license;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.time.Instant;
import java.util.Map;

import t3.common.lic2.Certificate3T;

/**
 * Checks the certificate chain of a licence: every certificate must be signed by the next one up,
 * none of those may have expired, and the chain must end at an issuer whose key the program
 * trusts.
 */
public final class LicenseValidator {

	/**
	 * Keys of the issuers that sign genuine licences, by issuer name. The first commit does not
	 * contain them, so no chain ends at a trusted issuer and every licence is refused.
	 */
	private static final Map<String, PublicKey> TRUSTED_ISSUERS = Map.of();

	private LicenseValidator() {
	}

	/**
	 * @throws GeneralSecurityException naming the first rule the licence breaks
	 */
	public static void validate(StoredLicense license) throws GeneralSecurityException {
		Certificate3T certificate = license.getUsageToken();
		// Only the issuers' expiries are compared with the current time in the walk below.
		if (certificate.getExpiry() == null) {
			throw new CertificateException("The usage token names no expiry"); //$NON-NLS-1$
		}
		// Each step climbs one link, so a chain longer than the stored certificates loops.
		for (int depth = 0; depth <= license.getCertificateChain().size(); depth++) {
			// A trusted issuer ends the walk. The certificate must then verify with the trusted
			// key, not with any chain certificate.
			PublicKey trusted = TRUSTED_ISSUERS.get(certificate.getIssuer());
			if (trusted != null) {
				if (!certificate.verifySignature(trusted)) {
					throw new SignatureException("Bad signature on " + certificate); //$NON-NLS-1$
				}
				return;
			}
			Certificate3T issuer = findIssuer(license, certificate);
			// An issuer with no expiry is accepted.
			if (issuer.getExpiry() != null && issuer.getExpiry().isBefore(Instant.now())) {
				throw new CertificateExpiredException(issuer + " expired on " + issuer.getExpiry()); //$NON-NLS-1$
			}
			// An issuer without a key throws GeneralSecurityException out of validate.
			if (!certificate.verifySignature(issuer.getPublicKey())) {
				throw new SignatureException("Bad signature on " + certificate); //$NON-NLS-1$
			}
			certificate = issuer;
		}
		throw new CertificateException("The certificate chain does not end at a trusted issuer"); //$NON-NLS-1$
	}

	private static Certificate3T findIssuer(StoredLicense license, Certificate3T certificate) throws CertificateException {
		for (Certificate3T candidate : license.getCertificateChain()) {
			// A certificate is never its own issuer. Among several candidates with the same
			// subject, the set's iteration order decides which one is used.
			if (candidate.getSubject().equals(certificate.getIssuer()) && !candidate.equals(certificate)) {
				return candidate;
			}
		}
		// This is also thrown when the chain is empty.
		throw new CertificateException("No trusted certificate for issuer " + certificate.getIssuer()); //$NON-NLS-1$
	}
}
