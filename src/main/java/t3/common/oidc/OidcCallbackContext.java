package t3.common.oidc;

import java.time.Duration;
import java.util.List;

/**
 * Per-connection OIDC settings read by the authentication flows; the device and interactive flags
 * choose which flow runs.
 */
public interface OidcCallbackContext {
    String getClientId2();
    String getRedirectUri();
    boolean isDeviceFlow();
    boolean isInteractive();
    String getDeviceCode();
    Duration getTimeout();
    int getPollInterval();
    String getIssuerUrl();
    List getScopes();
    boolean isEndSessionEnabled();
    String getUserCode();
    void setAccessToken(String accessToken);
    void setRefreshToken(String refreshToken);
    String getIdToken();
}
