/*
 * Runs the OIDC device authorization flow. It reads the provider's discovery document and requests
 * a device code with the built scopes and an optional nonce. It then shows the user the
 * verification URI and user code and polls the token endpoint until a token arrives, the provider
 * reports an error or the configured timeout passes. When the context requires a nonce, the
 * provider must advertise the nonce claim and the returned ID token must carry the same nonce.
 */
package t3.common.oidc;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.AuthError;
import t3.common.auth.oidc.model.AuthResult;
import t3.common.auth.oidc.model.DeviceAuthorization;
import t3.common.auth.oidc.model.DeviceFlowErrors;
import t3.common.auth.oidc.model.DevicePollResult;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.model.TokenResponse;

public class DeviceCodeFlow extends OidcFlowBase {

    private final OidcTokenClient oidcClient;

    private final NonceValidator nonceValidator;

    public DeviceCodeFlow(OidcTokenClient oidcClient) {
        this.oidcClient = oidcClient;
        this.nonceValidator = new NonceValidator();
    }

    public AuthResult authorize(OidcCallbackContext cb) {
        String clientId = cb.getClientId();
        String issuerUri = cb.getIssuerUrl();

        List<String> additionalScopes = cb.getScopes();
        Logger.info("OIDC additional request scopes: " + additionalScopes);

        String wellKnown = DiscoveryUrls.wellKnownUrl(issuerUri);
        ProviderMetadata providerMetadata = oidcClient.fetchDiscoveryDocument(wellKnown);
        if (providerMetadata.getError() != null) {
            return new AuthResult(new AuthError(providerMetadata.getError().toString()));
        }
        String scopes = buildScopes(additionalScopes, providerMetadata);

        String deviceAuthUrl = providerMetadata.getDeviceAuthorizationEndpoint();
        // The device authorization endpoint goes into the request's tokenEndpoint field; the real
        // token endpoint is used later for polling.
        DeviceTokenRequest request = new DeviceTokenRequest()
            .setClientId(clientId)
            .setScope(scopes)
            .setTokenEndpoint(deviceAuthUrl);

        // A nonce is generated on every call but sent and checked only when the context requires
        // it.
        String requestNonce = generateState();
        if (cb.isNonceRequired()) {
            if (!nonceValidator.supportsNonce(providerMetadata)) {
                return new AuthResult(
                    new AuthError("The requested nonce parameter is not supported by the Identity Provider"));
            }
            request = request.setNonce(requestNonce);
        }

        // Left carries an error message string and Right a DeviceAuthorization, hence the casts on
        // the raw Either.
        Either deviceAuthResponse = oidcClient.requestDeviceAuthorization(request);
        if (deviceAuthResponse.isLeft()) {
            String error = (String) deviceAuthResponse.getLeft();
            return new AuthResult(new AuthError(error));
        }

        DeviceAuthorization deviceAuth = (DeviceAuthorization) deviceAuthResponse.getRight();
        Duration pollInterval = deviceAuth.getInterval();

        String deviceCode = deviceAuth.getDeviceCode();
        String tokenEndpoint = providerMetadata.getTokenEndpoint();

        String verificationUri = deviceAuth.getVerificationUri();
        String userCode = deviceAuth.getUserCode();
        var devicePrompt = new DeviceCodePrompt();
        devicePrompt.show(verificationUri, userCode, cb.getProviderName());

        // Bounds the whole polling loop, in minutes taken from OidcRedirectSettings.
        Duration timeout = Duration.ofMinutes(OidcRedirectSettings.getInstance().getTimeoutMinutes());
        AuthResult authResult = pollForToken(clientId, deviceCode, tokenEndpoint, pollInterval, timeout);
        // pollForToken turns any exception into an AuthResult, so the prompt is dismissed on each
        // path that reaches polling.
        devicePrompt.dismiss();

        String idToken = authResult.getIdToken();
        if (cb.isNonceRequired() && !nonceValidator.matches(idToken, requestNonce)) {
            return new AuthResult(new AuthError("Nonce validation failed"));
        }

        return authResult;
    }

    private AuthResult pollForToken(String clientId, String deviceCode, String tokenEndpoint, Duration pollInterval,
        Duration timeout) {
        try {
            // The deadline is measured with System.nanoTime so wall-clock changes don't move it;
            // it is checked before each poll, so a poll started just before it still runs.
            long end = System.nanoTime() + timeout.toNanos();
            // One interval passes before the first poll, as the provider's interval paces every
            // request.
            TimeUnit.MILLISECONDS.sleep(pollInterval.toMillis());
            while (System.nanoTime() < end) {
                Either tokenResponse = oidcClient.pollDeviceToken(clientId, deviceCode, tokenEndpoint);
                // Right holds the final AuthResult; Left holds a TokenResponse whose poll result
                // says whether to keep waiting.
                if (tokenResponse.isRight()) {
                    return (AuthResult) tokenResponse.getRight();
                }

                TokenResponse tokenResponse2 = (TokenResponse) tokenResponse.getLeft();
                DevicePollResult pollResult = tokenResponse2.getPollResult();
                if (pollResult.isSuccess()) {
                    waitForInterval(pollInterval, pollResult);
                } else {
                    Logger.warn(pollResult.getError());
                    return new AuthResult(new AuthError(
                        "Error: " + pollResult.getError() + "\nError description: " + tokenResponse2.getErrorDescription()));
                }
            }

            return new AuthResult(new AuthError("Response from the IDP timed out."));
        } catch (InterruptedException e) {
            Logger.warn("Operation canceled by user");
            return new AuthResult(new AuthError("Operation canceled by user"));
        } catch (Exception e) {
            Logger.error(e);
            return new AuthResult(new AuthError(e.getMessage()));
        }
    }

    private void waitForInterval(Duration pollInterval, DevicePollResult pollResult) throws InterruptedException {
        if (pollResult.getErrorCode() == DeviceFlowErrors.AUTHORIZATION_PENDING) {
            Logger.warn("OIDC Device auth flow - AUTHORIZATION_PENDING");
            TimeUnit.MILLISECONDS.sleep(pollInterval.toMillis());
        } else if (pollResult.getErrorCode() == DeviceFlowErrors.SLOW_DOWN) {
            Logger.warn("OIDC Device auth flow - SLOW_DOWN");
            // Waits the interval plus five seconds: with a 5 s interval the next poll comes 10 s
            // later; the extra applies to this wait only.
            TimeUnit.MILLISECONDS.sleep(pollInterval.toMillis() + TimeUnit.SECONDS.toMillis(5));
        }
    }

}
