// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

/** One category found at a path. */
public record CategoryFinding(Category id) {
}
