// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

/** Which detectors run. */
public enum ScanType {
	/** Pattern detectors with checksum validation (Luhn, IBAN mod 97) and field-name hints. */
	REGEX("regex");

	private final String wireId;

	ScanType(String wireId) {
		this.wireId = wireId;
	}

	/** The id used in JSON requests. */
	public String wireId() {
		return wireId;
	}

	static ScanType ofWireId(String id) {
		for (ScanType type : values()) {
			if (type.wireId.equals(id)) {
				return type;
			}
		}
		return null;
	}
}
