// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

/** How much of each record is scanned. */
public enum ScanMode {
	/** Every leaf value and every field name of every record. */
	FULL("full");

	private final String wireId;

	ScanMode(String wireId) {
		this.wireId = wireId;
	}

	/** The id used in JSON requests. */
	public String wireId() {
		return wireId;
	}

	static ScanMode ofWireId(String id) {
		for (ScanMode mode : values()) {
			if (mode.wireId.equals(id)) {
				return mode;
			}
		}
		return null;
	}
}
