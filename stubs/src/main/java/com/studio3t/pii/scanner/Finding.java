// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

import java.util.List;

/**
 * The verdict on one leaf path (an RFC 6901 pointer without array indices): the categories found
 * in any of its values, empty when the path is clean.
 */
public record Finding(String path, List<CategoryFinding> categories) {
}
