package t3.common.net.oidc.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON body of a successful token endpoint answer.
 */
public class TokenPayload {

	@SerializedName("access_token")
	private String accessToken;
	@SerializedName("refresh_token")
	private String refreshToken;
	@SerializedName("id_token")
	private String idToken;
	/**
	 * Lifetime of the access token in seconds; 0 when the answer leaves it out.
	 */
	@SerializedName("expires_in")
	private int expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getIdToken() {
		return idToken;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	/** Whether the tokens can be refreshed: the provider sent a refresh token. */
	public boolean isRefreshing() {
		// An empty refresh token counts as none.
		return refreshToken != null && !refreshToken.isEmpty();
	}
}
