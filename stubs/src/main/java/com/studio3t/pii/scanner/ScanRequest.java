// Stand-in for the PII scanner library (a native engine that no registry serves): only the members
// this program calls. See PiiScanner.
package com.studio3t.pii.scanner;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A scan of records given as maps; values are strings, numbers, booleans, null, nested maps or
 * lists.
 */
public final class ScanRequest {

	private final List<Map<String, Object>> data;
	private final ScanMode scanMode;
	private final ScanType scanType;

	private ScanRequest(Builder builder) {
		this.data = List.copyOf(Objects.requireNonNull(builder.data, "data"));
		this.scanMode = Objects.requireNonNull(builder.scanMode, "scanMode");
		this.scanType = Objects.requireNonNull(builder.scanType, "scanType");
	}

	public static Builder builder() {
		return new Builder();
	}

	List<Map<String, Object>> data() {
		return data;
	}

	ScanMode scanMode() {
		return scanMode;
	}

	ScanType scanType() {
		return scanType;
	}

	public static final class Builder {
		private List<Map<String, Object>> data;
		private ScanMode scanMode;
		private ScanType scanType;

		private Builder() {
		}

		public Builder data(List<Map<String, Object>> data) {
			this.data = data;
			return this;
		}

		public Builder scanMode(ScanMode scanMode) {
			this.scanMode = scanMode;
			return this;
		}

		public Builder scanType(ScanType scanType) {
			this.scanType = scanType;
			return this;
		}

		public ScanRequest build() {
			return new ScanRequest(this);
		}
	}
}
