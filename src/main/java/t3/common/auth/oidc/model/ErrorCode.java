package t3.common.auth.oidc.model;

/**
 * The provider error codes that callers tell apart; every other code is kept only as text.
 */
public enum ErrorCode {
	/** The account was deactivated on the provider: the session must end. */
	DISABLED_USER("user_disabled"),
	/**
	 * Its null code never matches, so it is reached only as the fallback.
	 */
	OTHER(null);

	private final String code;

	ErrorCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/** OTHER for a null or unknown code. */
	public static ErrorCode fromCode(String code) {
		for (ErrorCode value : values()) {
			// Case is ignored, so "USER_DISABLED" matches; a null code matches nothing.
			if (value.code != null && value.code.equalsIgnoreCase(code)) {
				return value;
			}
		}
		return OTHER;
	}
}
