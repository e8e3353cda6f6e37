package t3.common.auth.oidc.model;

/**
 * The error codes of a device-code token poll (RFC 8628 section 3.5).
 */
public enum DeviceFlowErrors {
	/**
	 * Only these two let polling go on; every other answer ends the flow.
	 */
	AUTHORIZATION_PENDING("authorization_pending", true),
	SLOW_DOWN("slow_down", true),
	ACCESS_DENIED("access_denied", false),
	EXPIRED_TOKEN("expired_token", false),
	/**
	 * With no code, OTHER is never matched by fromCode(); null and unknown codes fall back to it.
	 */
	OTHER(null, false);

	private final String code;
	private final boolean continuePolling;

	DeviceFlowErrors(String code, boolean continuePolling) {
		this.code = code;
		this.continuePolling = continuePolling;
	}

	public String getCode() {
		return code;
	}

	/** Whether the poll may go on after this answer. */
	public boolean isContinuePolling() {
		return continuePolling;
	}

	public static DeviceFlowErrors fromCode(String code) {
		for (DeviceFlowErrors value : values()) {
			// Exact and case-sensitive: "AUTHORIZATION_PENDING" gives OTHER.
			if (value.code != null && value.code.equals(code)) {
				return value;
			}
		}
		return OTHER;
	}
}
