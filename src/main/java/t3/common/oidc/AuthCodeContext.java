/*
 * Holds the values that OidcTokenClient.exchangeAuthorizationCode reads to build its
 * authorization_code token request: client id, redirect URI, code, PKCE code verifier and token
 * endpoint. State and scope are stored here, but that exchange never reads them. No field is
 * validated or defaulted, so each getter returns null until its setter has run, and that null goes
 * into the request form as it is.
 */
package t3.common.oidc;

/**
 * The AuthCodeContext class represents the OAuth 2.0 authorization code and its associated parameters.
 * It provides methods to set and retrieve each parameter.
 */
public class AuthCodeContext {
    private String clientId;
    private String redirectUri;
    private String code;
    private String codeVerifier;
    /**
     * The exchange parses this with new URI; a null or malformed value makes it return an
     * AuthResult carrying an error instead of throwing.
     */
    private String tokenEndpoint;
    private String state;
    private String scope;

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getState() {
        return state;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public void setState(String state) {
        this.state = state;
    }
    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
