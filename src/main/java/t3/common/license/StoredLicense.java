package t3.common.license;

import java.time.Instant;
import java.util.Collections;
import java.util.Set;

import app.utils.Edition;
import t3.common.lic2.Certificate3T;

/**
 * An account licence as the licence server hands it out: the usage token and the certificates
 * that vouch for it. The token's claims name the edition and the verification state.
 */
public class StoredLicense {

	private final Certificate3T usageToken;
	private final Set<Certificate3T> certificateChain;

	public StoredLicense(Certificate3T usageToken, Set<Certificate3T> certificateChain) {
		this.usageToken = usageToken;
		// This is a read-only view; changes made through the caller's set still show.
		this.certificateChain = Collections.unmodifiableSet(certificateChain);
	}

	public Certificate3T getUsageToken() {
		return usageToken;
	}

	public Set<Certificate3T> getCertificateChain() {
		return certificateChain;
	}

	/**
	 * The end of the licence; {@link LicenseValidator} refuses tokens that name none.
	 */
	public Instant getExpiry() {
		return usageToken.getExpiry();
	}

	/** The edition the token grants; Free when it names none the program knows. */
	public Edition getEdition() {
		String edition = usageToken.getClaim("edition"); //$NON-NLS-1$
		for (Edition e : Edition.values()) {
			// Matched by exact, case-sensitive constant name. A missing or unknown edition gives
			// FREE.
			if (e.name().equals(edition)) {
				return e;
			}
		}
		return Edition.FREE;
	}

	/** The licence holder the token names, or "". */
	public String getHolder() {
		String name = usageToken.getClaim("name"); //$NON-NLS-1$
		return name == null ? "" : name; //$NON-NLS-1$
	}

	/** @return whether the token carries the given claim with the value true */
	public boolean hasFlag(String claim) {
		// True only for "true", in any case; a missing claim is false.
		return Boolean.parseBoolean(usageToken.getClaim(claim));
	}

	/**
	 * The verification state the token carries; a token that names none was never verified.
	 */
	public LicenseStatus getStatus() {
		String status = usageToken.getClaim("status"); //$NON-NLS-1$
		for (LicenseStatus s : LicenseStatus.values()) {
			// Matched by exact constant name; any other text gives NEVER_VERIFIED.
			if (s.name().equals(status)) {
				return s;
			}
		}
		return LicenseStatus.NEVER_VERIFIED;
	}

	/**
	 * @return whether the licence is still within its expiry
	 */
	public boolean isValid() {
		Instant expiry = getExpiry();
		// Valid up to and including the expiry instant. No expiry gives false here, whereas
		// LicenseStatusInfo reports it as unavailable.
		return expiry != null && !expiry.isBefore(Instant.now());
	}
}
