package t3.searchindex;

import java.util.Locale;

/**
 * The states the server reports for a search index ({@code status} of
 * {@code $listSearchIndexes}); UNKNOWN for anything else.
 */
public enum IndexStatus {
	PENDING("Pending"),
	BUILDING("Building"),
	READY("Ready"),
	STALE("Stale"),
	FAILED("Failed"),
	DELETING("Deleting"),
	DOES_NOT_EXIST("Does not exist"),
	UNKNOWN("Unknown");

	private final String displayName;

	IndexStatus(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The status named by the server's value ("READY", "DOES_NOT_EXIST", ...); UNKNOWN for null or other values. */
	public static IndexStatus fromServerValue(String value) {
		if (value == null || value.isBlank()) {
			return UNKNOWN;
		}
		try {
			// Trimmed and upper-cased with Locale.ROOT, so " ready " matches READY under any
			// default locale.
			return valueOf(value.trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			// valueOf throws for names outside the enum; such values map to UNKNOWN.
			return UNKNOWN;
		}
	}
}
