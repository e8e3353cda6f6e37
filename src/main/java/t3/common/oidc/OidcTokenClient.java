/*
 * Sends the OIDC HTTP requests used by the sign-in flows: discovery, device authorization,
 * device-token polling, refresh and authorization-code exchange, and also builds the end-session
 * URL. Every request goes through the shared WebClient instance as a form post or a get with an
 * Accept: application/json header. A 200 body is parsed as JSON into a payload class, then copied
 * into the model type callers use. Failures come back in three styles: Either with Left for
 * failure and Right for success, a ProviderMetadata or AuthResult that carries an error, or a
 * thrown exception for the end-session URL.
 */
package t3.common.oidc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.pmw.tinylog.Logger;

import t3.common.net.http.WebClient;
import t3.common.net.http.HttpResponse;
import t3.common.auth.oidc.model.AuthError;
import t3.common.auth.oidc.model.AuthResult;
import t3.common.auth.oidc.model.DeviceAuthorization;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.model.TokenResponse;
import t3.common.net.oidc.model.payload.DeviceAuthorizationResponse;
import t3.common.net.oidc.model.payload.DiscoveryPayload;
import t3.common.net.oidc.model.payload.ErrorResponse;
import t3.common.net.oidc.model.payload.TokenErrorPayload;
import t3.common.net.oidc.model.payload.TokenPayload;
import t3.utils.json.JsonUtils;

/**
 * The OidcTokenClient class provides methods for interacting with an OIDC provider's token endpoints.
 * It can be used to request an access token, device authorization, and perform token exchange operations.
 */
public class OidcTokenClient {

    /**
     * Sent with every request so the provider answers in JSON, which each method then parses.
     */
    private static final String ACCEPT_HEADER = "Accept";
    private static final String JSON_CONTENT_TYPE = "application/json";

    /**
     * Posts client_id, scope and an optional nonce to the URL from
     * tokenRequest.getTokenEndpoint(); a 200 gives Right with a DeviceAuthorization, and any other
     * status gives Left with a message String.
     */
    public Either requestDeviceAuthorization(DeviceTokenRequest tokenRequest) {
        // The lambda may throw checked exceptions from new URI and execute; getUnchecked is what
        // receives them.
        return UnsafeSupplier.getUnchecked(() -> {
            Map<String, Object> postData = new HashMap<>();
            postData.put("client_id", tokenRequest.getClientId());
            postData.put("scope", tokenRequest.getScope());

            // The nonce is added only when it is present, so a null never goes into the form.
            if (tokenRequest.getNonce() != null) {
                postData.put("nonce", tokenRequest.getNonce());
            }

            HttpResponse response = WebClient.getInstance()
                    .post(new URI(tokenRequest.getTokenEndpoint()), postData)
                    .header(ACCEPT_HEADER, JSON_CONTENT_TYPE)
                    .execute();

            // Only exactly 200 counts as success, so a 201 or any other 2xx status also ends in
            // Left.
            if (response.getStatusCode() != 200) {
                Logger.error("Status code: " + response.getStatusCode());
                return new Left("Failed with response: " + response.getStatusText());
            } else {
                DeviceAuthorizationResponse deviceAuthPayload = JsonUtils.fromJson(response.getBody(), DeviceAuthorizationResponse.class);
                return new Right(DeviceAuthorization.fromResponse(deviceAuthPayload));
            }
        });
    }

    /**
     * Posts the device_code grant type. A 200 gives Right with an AuthResult, and every other
     * status has its body parsed as TokenErrorPayload and returned in Left, for example an
     * authorization_pending answer while the user has not finished in the browser.
     */
    public Either pollDeviceToken(String clientId, String deviceCode, String tokenEndpoint) {
        return UnsafeSupplier.getUnchecked(() -> {
            Map<String, Object> postData = new HashMap<>();
            postData.put("client_id", clientId);
            postData.put("grant_type", "urn:ietf:params:oauth:grant-type:device_code");
            postData.put("device_code", deviceCode);

            HttpResponse response = WebClient.getInstance().post(new URI(tokenEndpoint), postData)
                    .header(ACCEPT_HEADER, JSON_CONTENT_TYPE)
                    .execute();

            if (response.getStatusCode() == 200) {
                // Copies five token fields into an AuthResult; this is the same mapping used by
                // refreshAccessToken and exchangeAuthorizationCode.
                TokenPayload tokenPayload = JsonUtils.fromJson(response.getBody(), TokenPayload.class);
                AuthResult result = new AuthResult();
                result.setAccessToken(tokenPayload.getAccessToken());
                result.setRefreshToken(tokenPayload.getRefreshToken());
                result.setIdToken(tokenPayload.getIdToken());
                result.setExpiresIn(tokenPayload.getExpiresIn());
                result.setRefreshing(tokenPayload.isRefreshing());
                return new Right(result);
            }

            TokenErrorPayload tokenErrorPayLoad = JsonUtils.fromJson(response.getBody(), TokenErrorPayload.class);
            TokenResponse tokenResponse = TokenResponse.fromPayload(tokenErrorPayLoad);
            return new Left(tokenResponse);
        });
    }

    /**
     * Never throws: a non-200 status or any exception, including a malformed URL, comes back as a
     * ProviderMetadata whose getError is set.
     */
    public ProviderMetadata fetchDiscoveryDocument(String discoUrl) {
        try {

            HttpResponse response = WebClient.getInstance().get(new URI(discoUrl))
                    .header(ACCEPT_HEADER, JSON_CONTENT_TYPE)
                    .execute();

            if (response.getStatusCode() != 200) {
                return new ProviderMetadata(new Throwable("Failed with response: " + response.getStatusText()));
            } else {
                DiscoveryPayload payload = JsonUtils.fromJson(response.getBody(), DiscoveryPayload.class);
                // Only these eight fields are copied; anything else in the discovery document is
                // dropped.
                ProviderMetadata discoveryResult = new ProviderMetadata();
                discoveryResult.setIssuer(payload.getIssuer());
                discoveryResult.setAuthorizationEndpoint(payload.getAuthorizationEndpoint());
                discoveryResult.setClaimsSupported(payload.getClaimsSupported());
                discoveryResult.setDeviceAuthorizationEndpoint(payload.getDeviceAuthorizationEndpoint());
                discoveryResult.setTokenEndpoint(payload.getTokenEndpoint());
                discoveryResult.setScopesSupported(payload.getScopesSupported());
                discoveryResult.setGrantTypesSupported(payload.getGrantTypesSupported());
                discoveryResult.setEndSessionEndpoint(payload.getEndSessionEndpoint());
                return discoveryResult;
            }
        } catch (Exception e) {
            return new ProviderMetadata(e);
        }
    }

    /**
     * Posts the refresh_token grant type; unlike pollDeviceToken, a non-200 body is parsed as
     * ErrorResponse, which OidcAuthenticator.refreshAuthentication then casts out of Left.
     */
    public Either refreshAccessToken(String clientId, String token, String tokenEndpoint) {
        return UnsafeSupplier.getUnchecked(() -> {
            Map<String, Object> postData = new HashMap<>();
            postData.put("client_id", clientId);
            postData.put("grant_type", "refresh_token");
            postData.put("refresh_token", token);

            HttpResponse response = WebClient.getInstance().post(new URI(tokenEndpoint), postData)
                    .header(ACCEPT_HEADER, JSON_CONTENT_TYPE)
                    .execute();

            if (response.getStatusCode() != 200) {
                ErrorResponse payload = JsonUtils.fromJson(response.getBody(), ErrorResponse.class);
                return new Left(payload);
            } else {
                TokenPayload tokenPayload = JsonUtils.fromJson(response.getBody(), TokenPayload.class);
                AuthResult result = new AuthResult();
                result.setAccessToken(tokenPayload.getAccessToken());
                result.setRefreshToken(tokenPayload.getRefreshToken());
                result.setIdToken(tokenPayload.getIdToken());
                result.setExpiresIn(tokenPayload.getExpiresIn());
                result.setRefreshing(tokenPayload.isRefreshing());
                return new Right(result);
            }
        });
    }

    /**
     * Posts the authorization_code grant type with the PKCE code_verifier; under OAuth the
     * redirect_uri sent here has to equal the one used in the authorization request.
     */
    public AuthResult exchangeAuthorizationCode(AuthCodeContext context) {
        try {
            Map<String, Object> postData = new HashMap<>();
            postData.put("client_id", context.getClientId());
            postData.put("code", context.getCode());
            postData.put("redirect_uri", context.getRedirectUri());
            postData.put("grant_type", "authorization_code");
            postData.put("code_verifier", context.getCodeVerifier());

            String tokenEndpoint = context.getTokenEndpoint();
            HttpResponse response = WebClient.getInstance().post(new URI(tokenEndpoint), postData)
                    .header(ACCEPT_HEADER, JSON_CONTENT_TYPE)
                    .execute();

            // Logs the status text and code, then returns an error AuthResult that carries only
            // the status text.
            if (response.getStatusCode() != 200) {
                Logger.error("Failed exchanging Auth code for Token with response: " + response.getStatusText());
                Logger.error("Status code: " + response.getStatusCode());
                return new AuthResult(new AuthError("Failed with response: " + response.getStatusText()));
            }

            TokenPayload payload = JsonUtils.fromJson(response.getBody(), TokenPayload.class);
            AuthResult result = new AuthResult();
            result.setAccessToken(payload.getAccessToken());
            result.setRefreshToken(payload.getRefreshToken());
            result.setIdToken(payload.getIdToken());
            result.setExpiresIn(payload.getExpiresIn());
            result.setRefreshing(payload.isRefreshing());
            return result;

        } catch (Exception ex) {
            // Any exception, such as a null or malformed token endpoint reaching new URI, becomes
            // an AuthResult error holding the exception message.
            return new AuthResult(new AuthError(ex.getMessage()));
        }
    }

    public String buildEndSessionUrl(String clientId, String idToken, String endSessionEndpoint) throws Exception {
        try {
            return new URIBuilder(endSessionEndpoint)
                    .addParameter("client_id", clientId)
                    .addParameter("id_token_hint", idToken)
                    .toString();
        }catch(Exception e){
            Logger.error(e);
            throw e;
        }
    }
}
