package t3.common.auth.oidc.model;

/**
 * The tokens an OIDC sign-in or refresh returned, or the error it ended with.
 */
public class AuthResult {

	private String accessToken;
	private String refreshToken;
	private String idToken;
	/**
	 * 0 when it was never set.
	 */
	private int expiresIn;
	private boolean refreshing;
	/**
	 * Set only by the constructors: the no-argument one means success.
	 */
	private final AuthError error;

	public AuthResult() {
		this.error = null;
	}

	public AuthResult(AuthError error) {
		this.error = error;
	}

	/**
	 * A result without an error may still lack some tokens.
	 */
	public boolean hasError() {
		return error != null;
	}

	public AuthError getError() {
		return error;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public void setIdToken(String idToken) {
		this.idToken = idToken;
	}

	/** Seconds the access token is valid for, as the provider said. */
	public int getExpiresIn() {
		return expiresIn;
	}

	/**
	 * The same value as getExpiresIn().
	 */
	public int getExpiresInSeconds() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	/** Whether the tokens can be refreshed (a refresh token came with them). */
	public boolean isRefreshing() {
		return refreshing;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}
}
