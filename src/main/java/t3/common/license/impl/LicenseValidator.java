package t3.common.license.impl;

import java.util.Set;

import org.pmw.tinylog.Logger;

import t3.common.lic2.Certificate3T;
import t3.common.license.StoredLicense;

/**
 * Checks a licence key (the legacy licence file): the key is a certificate that a trusted issuer
 * signed directly, and it must not have expired.
 */
public class LicenseValidator {

	private final StoredLicense license;

	/**
	 * The key is checked once, here; later calls only read the result.
	 */
	public LicenseValidator(String key) {
		this.license = verify(key);
	}

	private static StoredLicense verify(String key) {
		// A null or blank key is refused without a log entry.
		if (key == null || key.isBlank()) {
			return null;
		}
		// Any exception, from decoding or from validate, means the key is refused; only its
		// message is logged.
		try {
			StoredLicense license = new StoredLicense(Certificate3T.fromBase64Encoded(key), Set.of());
			t3.common.license.LicenseValidator.validate(license);
			return license;
		}
		catch (Exception ex) {
			Logger.warn("License key refused: {}", ex.getMessage()); //$NON-NLS-1$
			return null;
		}
	}

	/** @return whether the key is genuine and still within its expiry */
	public boolean isValid() {
		return license != null && license.isValid();
	}

	/** The licence the key holds, or null when the key is not genuine. */
	public StoredLicense getLicense() {
		return license;
	}
}
