// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

/** The engine could not be loaded. */
public class PiiScannerUnavailableException extends Exception {

	/** Why the engine could not be loaded. */
	public enum Reason {
		/** A detector could not be built. */
		ENGINE_INIT_FAILED
	}

	private final Reason reason;

	PiiScannerUnavailableException(Reason reason, Throwable cause) {
		super(reason.name(), cause);
		this.reason = reason;
	}

	public Reason reason() {
		return reason;
	}
}
