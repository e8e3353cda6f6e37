package t3.common.oidc;

/**
 * The OidcTokens class represents a set of tokens and their associated metadata.
 * It can be used to store tokens, error messages, and other information related to an OpenID Connect flow.
 */
public class OidcTokens {

    /**
     * Holds either a token set or an error, never both; the error constructor leaves every token
     * null and expiresIn at 0.
     */
    private final String idToken;
    private final String accessToken;
    private final String refreshToken;
    private final int expiresIn;
    private final String error;
    private final java.time.Instant receivedAt = java.time.Instant.now();

    public OidcTokens(String idToken, String accessToken, String refreshToken, int expiresIn) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresIn = expiresIn;
        this.error = null;
    }

    public OidcTokens(String error) {
        this.error = error;
        this.idToken = null;
        this.accessToken = null;
        this.refreshToken = null;
        this.expiresIn = 0;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Callers must check this first, because an error instance returns null for every token.
     */
    public boolean hasError() {
        return this.error != null;
    }

    public String getError () {
        return error;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * Whether the access token can no longer be used: an error instance has none, and a token
     * expires expiresIn seconds after this set was received.
     */
    public boolean isExpired() {
        return accessToken == null || java.time.Instant.now().isAfter(receivedAt.plusSeconds(expiresIn));
    }

    public String getIdToken() {
        return idToken;
    }
}
