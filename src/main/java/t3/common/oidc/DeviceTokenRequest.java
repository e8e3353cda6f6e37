/*
 * Mutable parameters for a device authorization request, filled by chained setters that each
 * change this instance and return it.
 */
package t3.common.oidc;

public class DeviceTokenRequest {

    private String clientId;
    private String scope;
    /**
     * DeviceCodeFlow stores the device authorization endpoint here, not the token endpoint used
     * for polling.
     */
    private String tokenEndpoint;
    /**
     * Stays null unless set, which DeviceCodeFlow does only when a nonce is required.
     */
    private String nonce;

    public DeviceTokenRequest setScope(String scope) {
        this.scope = scope;
        return this;
    }

    public DeviceTokenRequest setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
        return this;
    }

    public DeviceTokenRequest setNonce(String nonce) {
        this.nonce = nonce;
        return this;
    }

    public DeviceTokenRequest setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public String getScope() {
        return scope;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getNonce() {
        return nonce;
    }

}
