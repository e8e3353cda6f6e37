/*
 * Adapts the MongoDB driver's OIDC callback context to the application's OidcCallbackContext,
 * passing through user name, timeout, version, issuer, client ID, scopes and refresh token. The
 * flags and provider name are kept here and changed only through the with methods, each building a
 * new request over the same driver context. Each with method copies only some current values, so
 * withRefreshing and withCached must come before withNonceRequired, and withProviderName last, for
 * all values to survive. isDeviceFlow reports the refreshing flag and isInteractive the cached
 * flag.
 */
package t3.common.oidc;

import com.mongodb.MongoCredential;

import java.time.Duration;
import java.util.List;

public class MongoOidcAuthRequest implements OidcCallbackContext {

    /**
     * Shared, not copied, by every instance the with methods create.
     */
    private final MongoCredential.OidcCallbackContext context;
    private boolean refreshing;
    private boolean cached;
    private boolean nonceRequired;
    private String providerName;

    public MongoOidcAuthRequest(MongoCredential.OidcCallbackContext context) {
        this.context = context;
    }

    @Override
    public void setAccessToken(String accessToken) {

    }

    @Override
    public void setRefreshToken(String refreshToken) {

    }

    @Override
    public String getIdToken() {
        return null;
    }

    @Override
    public String getUserName() {
        return context.getUserName();
    }

    @Override
    public Duration getTimeout() {
        return context.getTimeout();
    }

    @Override
    public int getVersion() {
        return context.getVersion();
    }

    @Override
    public String getIssuerUrl() {
        // Issuer, client ID and request scopes all come from the driver's IdP info.
        return context.getIdpInfo().getIssuer();
    }

    @Override
    public String getClientId() {
        return context.getIdpInfo().getClientId();
    }

    @Override
    public List<String> getScopes() {
        return context.getIdpInfo().getRequestScopes();
    }

    @Override
    public String getRefreshToken() {
        return context.getRefreshToken();
    }

    @Override
    public boolean isDeviceFlow() {
        return refreshing;
    }

    @Override
    public boolean isInteractive() {
        return cached;
    }

    @Override
    public boolean isNonceRequired() {
        return nonceRequired;
    }

    /**
     * Private, so values change only through the with methods on new instances.
     */
    private void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    private void setCached(boolean cached) {
        this.cached = cached;
    }

    private void setNonceRequired(boolean nonceRequired) {
        this.nonceRequired = nonceRequired;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    private void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public MongoOidcAuthRequest withRefreshing(boolean refreshing) {
        MongoOidcAuthRequest authRequest = new MongoOidcAuthRequest(context);
        authRequest.setRefreshing(refreshing);
        authRequest.setCached(cached);
        return authRequest;
    }

    public MongoOidcAuthRequest withCached(boolean cached) {
        MongoOidcAuthRequest authRequest = new MongoOidcAuthRequest(context);
        authRequest.setCached(cached);
        authRequest.setRefreshing(refreshing);
        return authRequest;
    }

    public MongoOidcAuthRequest withNonceRequired(boolean nonceRequired) {
        MongoOidcAuthRequest authRequest = new MongoOidcAuthRequest(context);
        authRequest.setCached(cached);
        authRequest.setRefreshing(refreshing);
        authRequest.setNonceRequired(nonceRequired);
        return authRequest;
    }

    /**
     * Copies cached, refreshing and nonceRequired from this request and sets the given provider
     * name.
     */
    public MongoOidcAuthRequest withProviderName(String providerName) {
        MongoOidcAuthRequest authRequest = new MongoOidcAuthRequest(context);
        authRequest.setCached(cached);
        authRequest.setRefreshing(refreshing);
        authRequest.setNonceRequired(nonceRequired);
        authRequest.setProviderName(providerName);
        return authRequest;
    }

}
