package app.support.tools;

import app.utils.Marker;

/**
 * Who asked for a check; the label opens the check's part of the support report.
 */
public enum ReportStatus implements Marker {

	/** Picked by the user from the check picker. */
	USER("user"),

	/** Run by the support assistant as a tool call. */
	ASSISTANT("assistant");

	private final String label;

	ReportStatus(String label) {
		this.label = label;
	}

	/**
	 * @return the label shown first in the report.
	 */
	public String getLabel() {
		return label;
	}
}
