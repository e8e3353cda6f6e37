package app.session.accessmanager;

import t3.common.auth.oidc.callback.CallbackServerConfig;

public class OidcRedirectSettings implements CallbackServerConfig {

    private final String localUrlPrefix = "http://127.0.0.1:";
    /**
     * -1 means the port is not set yet; the port and URL getters throw until setPort
     * is called.
     */
    private int localListeningPort = -1;
    private boolean localRedirectEnabled;

    private static OidcRedirectSettings instance;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static OidcRedirectSettings getInstance() {
        if (instance == null) {
            instance = new OidcRedirectSettings();
        }
        return instance;
    }

    @Override
    public void setPort(int port) {
        this.localListeningPort = port;
    }

    @Override
    public int getPort() {
        if (this.localListeningPort == -1) {
            throw new RuntimeException("LocalListeningPort is not set");
        }
        return localListeningPort;
    }

    @Override
    public String getRedirectPath() {
        return "/redirect";
    }

    @Override
    public String getRedirectUrl() {
        if (this.localListeningPort == -1) {
            throw new RuntimeException("LocalListeningPort is not set");
        }
        return localUrlPrefix + this.localListeningPort + getRedirectPath();
    }

    @Override
    public boolean isRedirectEnabled() {
        return localRedirectEnabled;
    }

    @Override
    public void setRedirectEnabled(boolean enable) {
        this.localRedirectEnabled = enable;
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
        if (localListeningPort == -1) {
            throw new RuntimeException("LocalListeningPort is not set");
        }
        return localUrlPrefix + this.localListeningPort;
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

    /**
     * Not an override, and it returns true regardless of the redirect flag.
     */
    public boolean isCallbackEnabled() {
        return true;
    }
}
