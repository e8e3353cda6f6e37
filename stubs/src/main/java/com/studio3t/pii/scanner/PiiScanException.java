// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

/** A scan that could not be run. */
public class PiiScanException extends RuntimeException {

	/** Why a scan failed. */
	public enum Kind {
		/** The request is not well-formed JSON or not a JSON object. */
		MALFORMED_REQUEST,
		/** The request names an unknown scan mode or type, or has no data array. */
		INVALID_REQUEST
	}

	private final Kind kind;

	PiiScanException(Kind kind, String message, Throwable cause) {
		super(message, cause);
		this.kind = kind;
	}

	public Kind kind() {
		return kind;
	}
}
