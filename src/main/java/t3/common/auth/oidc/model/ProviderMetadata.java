/*
 * Holds the endpoints and supported lists of a discovery document, or the Throwable that kept it
 * from being read. The no-argument constructor leaves error null and the setters fill in the
 * fields afterwards. The error constructor sets only error, and the other fields keep their
 * defaults. The three array fields start empty, and their setters turn null into an empty array,
 * so the getters and supportsClaim never meet a null array.
 */
package t3.common.auth.oidc.model;

import java.util.Arrays;

/**
 * What an identity provider's discovery document says of it: its endpoints and what it supports;
 * or, when the document could not be read, the error.
 */
public class ProviderMetadata {

	/**
	 * Null on a metadata object that was read; it is final and set only through a constructor.
	 */
	private final Throwable error;
	private String issuer;
	private String authorizationEndpoint;
	private String deviceAuthorizationEndpoint;
	private String tokenEndpoint;
	private String endSessionEndpoint;
	private String[] scopesSupported = new String[0];
	private String[] grantTypesSupported = new String[0];
	private String[] claimsSupported = new String[0];

	public ProviderMetadata() {
		this.error = null;
	}

	public ProviderMetadata(Throwable error) {
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getAuthorizationEndpoint() {
		return authorizationEndpoint;
	}

	public void setAuthorizationEndpoint(String authorizationEndpoint) {
		this.authorizationEndpoint = authorizationEndpoint;
	}

	public String getDeviceAuthorizationEndpoint() {
		return deviceAuthorizationEndpoint;
	}

	public void setDeviceAuthorizationEndpoint(String deviceAuthorizationEndpoint) {
		this.deviceAuthorizationEndpoint = deviceAuthorizationEndpoint;
	}

	public String getTokenEndpoint() {
		return tokenEndpoint;
	}

	public void setTokenEndpoint(String tokenEndpoint) {
		this.tokenEndpoint = tokenEndpoint;
	}

	public String getEndSessionEndpoint() {
		return endSessionEndpoint;
	}

	public void setEndSessionEndpoint(String endSessionEndpoint) {
		this.endSessionEndpoint = endSessionEndpoint;
	}

	/** Never null: empty when the provider lists none. */
	public String[] getScopesSupported() {
		return scopesSupported;
	}

	public void setScopesSupported(String[] scopesSupported) {
		this.scopesSupported = scopesSupported == null ? new String[0] : scopesSupported;
	}

	/**
	 * Never null, like the scopes: empty when the provider lists none.
	 */
	public String[] getGrantTypesSupported() {
		return grantTypesSupported;
	}

	public void setGrantTypesSupported(String[] grantTypesSupported) {
		this.grantTypesSupported = grantTypesSupported == null ? new String[0] : grantTypesSupported;
	}

	public void setClaimsSupported(String[] claimsSupported) {
		this.claimsSupported = claimsSupported == null ? new String[0] : claimsSupported;
	}

	public boolean supportsClaim(String claim) {
		// A claim matches only by exact, case-sensitive equality, so with no claims listed every
		// claim is unsupported.
		return Arrays.asList(claimsSupported).contains(claim);
	}
}
