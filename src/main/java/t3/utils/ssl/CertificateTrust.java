package t3.utils.ssl;

/**
 * How the server certificate of a TLS connection is checked: against the system trust store
 * (with the option of a certificate picked from the operating system's store), a CA file, or not
 * at all. The constant names are stored ("CIcertificateUsagePreference").
 */
public enum CertificateTrust {
	/** Any server certificate is accepted. */
	ACCEPT_ANY,
	/** The server certificate must be signed by the CA certificates of a file. */
	FROM_FILE,
	/** The server certificate must be signed by a CA certificate taken from the OS store. */
	FROM_OS;

	/**
	 * Used for null, blank and unknown stored values.
	 */
	public static final CertificateTrust DEFAULT = ACCEPT_ANY;

	/** The constant of that name, ignoring case; DEFAULT for anything else. */
	public static CertificateTrust fromString(String value) {
		for (CertificateTrust trust : values()) {
			// Stored names match ignoring case and surrounding spaces; renaming a constant makes
			// stored values fall back to DEFAULT.
			if (trust.name().equalsIgnoreCase(value == null ? "" : value.trim())) {
				return trust;
			}
		}
		return DEFAULT;
	}
}
