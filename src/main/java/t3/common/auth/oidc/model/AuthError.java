package t3.common.auth.oidc.model;

/**
 * Why an OIDC sign-in or token refresh failed: a message and, where the provider's code is one
 * that callers act on, its code.
 */
public class AuthError {

	private final ErrorCode code;
	private final String message;

	public AuthError(String message) {
		this(ErrorCode.OTHER, message);
	}

	public AuthError(ErrorCode code, String message) {
		// A null code becomes OTHER, so getCode() never returns null.
		this.code = code == null ? ErrorCode.OTHER : code;
		this.message = message;
	}

	public ErrorCode getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// valueOf gives "null" for a null message instead of throwing.
		return String.valueOf(message);
	}
}
