/*
 * Supplies OidcCallbackContext values for a login that is neither interactive nor a device flow.
 * The redirect URI, scopes and user code are fixed as empty, the timeout and poll interval are
 * zero, and end-session is enabled. Only the client id, issuer URL and two token slots can change.
 */
package app.session.accessmanager;

import java.time.Duration;
import java.util.List;

import t3.common.oidc.OidcCallbackContext;

public class LoginRequestConfig implements OidcCallbackContext {

	/**
	 * Default client id, returned until setClientId replaces it.
	 */
	private String clientId = "YOUR_CLIENT_ID";

	private String deviceCode;
	private String issuerUrl;
	private String idToken;

	@Override
	public void setAccessToken(String accessToken) {
		// The access token is stored in deviceCode, so getDeviceCode returns it.
		deviceCode = accessToken;
	}

	public void setIssuerUrl(String issuerUrl) {
		this.issuerUrl = issuerUrl;
	}

	@Override
	public void setRefreshToken(String refreshToken) {
		// The refresh token is stored in idToken, so getIdToken returns it.
		idToken = refreshToken;
	}

	@Override
	public String getIdToken() {
		return idToken;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	@Override
	public String getRedirectUri() {
		return "";
	}

	@Override
	public List<String> getScopes() {
		return List.of();
	}

	@Override
	public String getDeviceCode() {
		return deviceCode;
	}

	@Override
	public String getIssuerUrl() {
		return issuerUrl;
	}

	@Override
	public String getUserCode() {
		return "";
	}

	@Override
	public Duration getTimeout() {
		return Duration.ZERO;
	}

	@Override
	public int getPollInterval() {
		return 0;
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public boolean isEndSessionEnabled() {
		return true;
	}

	@Override
	public boolean isDeviceFlow() {
		return false;
	}
}
