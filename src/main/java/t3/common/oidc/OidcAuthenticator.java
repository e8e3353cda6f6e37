/*
 * Runs OIDC sign-in, token refresh and sign-out for a caller-supplied OidcCallbackContext, with
 * one OidcTokenClient shared by every step. Sign-in picks the device-code flow or the browser
 * redirect flow based on the context. Refresh and sign-out first fetch the provider's discovery
 * document from the issuer's well-known URL to learn the token and end-session endpoints. Failures
 * come back as values rather than exceptions: an AuthResult carrying an AuthError, or an Outcome
 * holding the exception.
 */
package t3.common.oidc;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.AuthError;
import t3.common.auth.oidc.model.AuthResult;
import t3.common.auth.oidc.model.ErrorCode;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.net.oidc.model.payload.ErrorResponse;

public class OidcAuthenticator {

    /**
     * The single client for this authenticator, passed to each flow object it creates.
     */
    private final OidcTokenClient tokenClient;

    public OidcAuthenticator() {
        tokenClient = new OidcTokenClient();
    }

    public AuthResult authenticate(OidcCallbackContext cbContext) {
        try {
            // The check stops the isDeviceFlow call from throwing; since cbContext is null here,
            // the message always ends in "null".
            if (cbContext == null)
                return new AuthResult(new AuthError("Not valid OidcCallbackContext: " + cbContext));

            if (cbContext.isDeviceFlow()) {
                DeviceCodeFlow deviceFlow = new DeviceCodeFlow(tokenClient);
                return deviceFlow.authorize(cbContext);
            } else {
                // The settings object is a process-wide singleton, so this flag changes for every
                // holder: interactive contexts turn redirects on, others turn them off.
                OidcRedirectSettings settings = OidcRedirectSettings.getInstance();
                settings.setRedirectEnabled(cbContext.isInteractive());

                // try-with-resources calls close on the browser login whether authorize returns or
                // throws.
                try (OidcBrowserLogin browserLogin = new OidcBrowserLogin(tokenClient, settings)) {
                    return browserLogin.authorize(cbContext);
                }
            }
        } catch (Exception e) {
            // Any exception from either flow is logged and reduced to its message, which may be
            // null.
            Logger.error(e);
            return new AuthResult(new AuthError(e.getMessage()));
        }
    }

    public AuthResult refreshAuthentication(String refreshToken, OidcCallbackContext cbContext) {
        try {
            if (cbContext == null)
                return new AuthResult(new AuthError("Not valid OidcCallbackContext: " + cbContext));

            String clientId = cbContext.getClientId();
            // The discovery document is fetched again on every refresh; nothing here caches it.
            String wellKnownUrl = DiscoveryUrls.wellKnownUrl(cbContext.getIssuerUrl());

            ProviderMetadata discoveryPayload = tokenClient.fetchDiscoveryDocument(wellKnownUrl);
            // fetchDiscoveryDocument reports failure through getError instead of throwing, so a
            // failed fetch is caught only by this check.
            if (discoveryPayload.getError() != null) {
                return new AuthResult(new AuthError(discoveryPayload.getError().toString()));
            }

            Either refreshTokenResult = tokenClient.refreshAccessToken(
                    clientId,
                    refreshToken,
                    discoveryPayload.getTokenEndpoint());

            // refreshAccessToken puts the refreshed AuthResult in Right and the provider's
            // ErrorResponse in Left; both casts rely on that pairing.
            if (refreshTokenResult.isRight()) {
                return (AuthResult) refreshTokenResult.getRight();
            } else {
                ErrorResponse response = (ErrorResponse) refreshTokenResult.getLeft();
                // A code that maps to DISABLED_USER keeps that enum in the error next to the raw
                // code; any other code becomes a plain error holding the raw code string.
                if (ErrorCode.fromCode(response.getErrorCode()) == ErrorCode.DISABLED_USER) {
                    return new AuthResult(new AuthError(ErrorCode.DISABLED_USER, response.getErrorCode()));
                } else {
                    return new AuthResult(new AuthError(response.getErrorCode()));
                }
            }

        } catch (Exception e) {
            Logger.error(e);
            return new AuthResult(new AuthError(e.getMessage()));
        }
    }

    public Outcome logout(OidcCallbackContext cbContext) {
        try {
            // Without an ID token there is nothing to send as id_token_hint, so sign-out stops
            // before any network call.
            if (cbContext == null || cbContext.getIdToken() == null)
                return new Outcome( new Exception("Not valid OidcCallbackContext"));

            String issuerUrl = cbContext.getIssuerUrl();
            String clientId = cbContext.getClientId();
            String idToken = cbContext.getIdToken();
            String wellKnownUrl = DiscoveryUrls.wellKnownUrl(issuerUrl);

            ProviderMetadata discoveryPayload = tokenClient.fetchDiscoveryDocument(wellKnownUrl);
            if (discoveryPayload.getError() != null){
                return new Outcome(discoveryPayload.getError());
            }

            String endSession = discoveryPayload.getEndSessionEndpoint();

            // A missing or blank end-session endpoint ends sign-out with an error Outcome instead
            // of launching a URL.
            if(StringUtils.isBlank(endSession)){
                return new Outcome(new Exception("Unknown endSessionEndpoint"));
            }

            String endSessionUrl = tokenClient.buildEndSessionUrl(
                    clientId,
                    idToken,
                    endSession);

            // Opens the URL in the system browser; the true Outcome that follows means only that
            // the URL was handed over, not that the provider finished signing out.
            Program.launch(endSessionUrl);

            return new Outcome(true);

        } catch (Exception e) {
            // Unlike the other methods, this catch does not log; buildEndSessionUrl logs its own
            // failure before rethrowing it.
            return new Outcome(e);
        }
    }

}
