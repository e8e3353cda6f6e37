/*
 * Holds the endpoints and capability lists that Gson reads from a provider's discovery JSON,
 * matching each field through its snake_case name. Any member the document omits stays null.
 */
package t3.common.net.oidc.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * The JSON of an OpenID provider's discovery document (.well-known/openid-configuration).
 */
public class DiscoveryPayload {

	@SerializedName("issuer")
	private String issuer;
	@SerializedName("authorization_endpoint")
	private String authorizationEndpoint;
	@SerializedName("device_authorization_endpoint")
	private String deviceAuthorizationEndpoint;
	@SerializedName("token_endpoint")
	private String tokenEndpoint;
	@SerializedName("end_session_endpoint")
	private String endSessionEndpoint;
	/**
	 * The three lists are the arrays Gson built, handed out as they are. A getter returns null,
	 * not an empty array, when the provider leaves its list out.
	 */
	@SerializedName("scopes_supported")
	private String[] scopesSupported;
	@SerializedName("grant_types_supported")
	private String[] grantTypesSupported;
	@SerializedName("claims_supported")
	private String[] claimsSupported;

	public String getIssuer() {
		return issuer;
	}

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public String getDeviceAuthorizationEndpoint() {
		return deviceAuthorizationEndpoint;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public String getEndSessionEndpoint() {
		return endSessionEndpoint;
	}

	public String[] getScopesSupported() {
		return scopesSupported;
	}

	public String[] getGrantTypesSupported() {
		return grantTypesSupported;
	}

	public String[] getClaimsSupported() {
		return claimsSupported;
	}
}
