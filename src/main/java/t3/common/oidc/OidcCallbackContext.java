package t3.common.oidc;

import java.time.Duration;
import java.util.List;

/**
 * Per-connection OIDC settings read by the authentication flows; the device and interactive flags
 * choose which flow runs.
 */
public interface OidcCallbackContext {
    String getClientId();
    default String getRedirectUri() {
        return "";
    }
    boolean isDeviceFlow();
    boolean isInteractive();
    default String getDeviceCode() {
        return null;
    }
    Duration getTimeout();
    default int getPollInterval() {
        return 0;
    }
    String getIssuerUrl();
    List<String> getScopes();
    default boolean isEndSessionEnabled() {
        return false;
    }
    default String getUserCode() {
        return "";
    }
    void setAccessToken(String accessToken);
    void setRefreshToken(String refreshToken);
    String getIdToken();
    /** Whether a nonce is sent and checked against the returned ID token. */
    default boolean isNonceRequired() {
        return false;
    }
    /** The identity provider's name, shown to the user in the device-code prompt. */
    default String getProviderName() {
        return "";
    }
    default String getUserName() {
        return null;
    }
    default int getVersion() {
        return 1;
    }
    default String getRefreshToken() {
        return null;
    }
}
