/*
 * Supplies the callback-server settings for the browser redirect flow: a fixed localhost port, the
 * redirect, success and failure paths, and the result pages to show. The redirectEnabled flag is
 * the only value a caller can change, and it lives on one lazily created shared instance that
 * OidcAuthenticator sets before each browser sign-in.
 */
package t3.common.oidc;

import t3.common.auth.oidc.callback.CallbackServerConfig;

public class OidcRedirectSettings implements CallbackServerConfig {

    private final String localBaseUrl = "http://localhost:";
    private final int port = 27097;
    private boolean redirectEnabled;
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static OidcRedirectSettings instance;

    public static OidcRedirectSettings getInstance() {
        if (instance == null) {
            instance = new OidcRedirectSettings();
        }
        return instance;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getRedirectPath() {
        return "/redirect";
    }

    @Override
    public String getRedirectUrl() {
        return getBaseUrl() + getRedirectPath();
    }

    @Override
    public boolean isRedirectEnabled() {
        return redirectEnabled;
    }

    @Override
    public void setRedirectEnabled(boolean value) {
        redirectEnabled = value;
    }

    @Override
    public String getSuccessPath() {
        return "/success";
    }

    @Override
    public String getFailurePath() {
        return "/failure";
    }

    @Override
    public String getBaseUrl() {
        return localBaseUrl + getPort();
    }

    @Override
    public String getThankYouUrl() {
        return "https://vendor.example/thank-you";
    }

    @Override
    public String getSuccessPage() {
        return "t3/common/oidc/OIDC_login_success.html";
    }

    @Override
    public String getFailurePage() {
        return "t3/common/oidc/OIDC_login_failed.html";
    }

    @Override
    public int getRetryCount() {
        return 5;
    }

    @Override
    public void setRetryCount(int retryCount) {

    }

    @Override
    public boolean isSilentMode() {
        return false;
    }
}
