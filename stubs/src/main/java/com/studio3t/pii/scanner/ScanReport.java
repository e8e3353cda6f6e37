// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

import java.util.List;

/** The result of one scan: one finding per distinct leaf path of all the records. */
public final class ScanReport {

	private final List<Finding> findings;

	ScanReport(List<Finding> findings) {
		this.findings = List.copyOf(findings);
	}

	public List<Finding> findingsReport() {
		return findings;
	}
}
