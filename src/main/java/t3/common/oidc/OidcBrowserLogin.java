/*
 * Runs the OIDC authorization code flow with PKCE in the system browser. authorize reads the
 * discovery document and starts a local callback server for the redirect URI. It opens the
 * authorization URL carrying a random state, an S256 code challenge and an optional nonce, then
 * blocks until the server's future yields a response or the timeout supplies an error. It checks
 * the state, exchanges code and verifier at the token endpoint, and checks the ID token's nonce
 * when required. This class stops the callback server only in close and cancelWait, so an instance
 * belongs in try-with-resources.
 */
package t3.common.oidc;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.util.Strings;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.AuthError;
import t3.common.auth.oidc.model.AuthResult;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.callback.CallbackServer;
import t3.common.auth.oidc.callback.CallbackServerConfig;
import t3.common.auth.pkce.PkceChallenge;

public class OidcBrowserLogin extends OidcFlowBase implements AutoCloseable {

    private final CallbackServer callbackServer;
    private final OidcTokenClient oidcClient;

    private final NonceValidator nonceValidator;

    public OidcBrowserLogin(OidcTokenClient oidcClient, CallbackServerConfig config) {
        this.oidcClient = oidcClient;
        this.callbackServer = new CallbackServer(config);
        this.nonceValidator = new NonceValidator();
    }

    public AuthResult authorize(OidcCallbackContext cb) throws Exception {
        ProviderMetadata providerMetadata = discover(cb);
        if (providerMetadata.getError() != null) {
            return new AuthResult(new AuthError(providerMetadata.getError().toString()));
        }

        List<String> additionalScopes = cb.getScopes();
        Logger.info("OIDC additional request scopes: " + additionalScopes);
        String scopes = buildScopes(additionalScopes, providerMetadata);

        // The server must be running before the URL is built, since the redirect URI comes from
        // it.
        callbackServer.start();
        String redirectUri = callbackServer.getRedirectUri();

        // State and nonce are separate generateState values, each from 32 random bytes.
        String requestState = generateState();
        // The challenge goes in the URL while its verifier stays local until the code exchange, so
        // the code alone is not enough to obtain tokens.
        PkceChallenge pkceChallenge = PkceChallenge.generate();
        String codeChallenge = pkceChallenge.getCodeChallenge();

        String clientId = cb.getClientId();
        String authEndpoint = providerMetadata.getAuthorizationEndpoint();
        URIBuilder requestURIBuilder = new URIBuilder(authEndpoint)
            .addParameter("client_id", clientId)
            .addParameter("scope", scopes)
            .addParameter("response_type", "code")
            .addParameter("redirect_uri", redirectUri)
            .addParameter("state", requestState)
            .addParameter("code_challenge", codeChallenge)
            .addParameter("code_challenge_method", "S256");

        String requestNonce = generateState();
        if (cb.isNonceRequired()) {
            if (!nonceValidator.supportsNonce(providerMetadata)) {
                return new AuthResult(
                    new AuthError("The requested nonce parameter is not supported by the Identity Provider"));
            }
            requestURIBuilder.addParameter("nonce", requestNonce);
        }
        String requestURI = requestURIBuilder.toString();
        Logger.info("OIDC Authorization URL: " + requestURI);

        Program.launch(requestURI);

        // Blocks the calling thread until the redirect arrives or the timeout passes.
        AuthResponse resp = awaitResponse();
        // A timeout also lands here, since awaitResponse fills the error field.
        if (!Strings.isBlank(resp.getError())) {
            return new AuthResult(new AuthError(resp.getError() + "\n" + resp.getErrorDescription()));
        }

        String responseState = resp.getState();
        // requestState is never null, so a response without state fails here too.
        if (!requestState.equals(responseState)) {
            Logger.error("'request state' = [" + requestState + "] 'response state' from  the IDP = [" + responseState + "]");
            return new AuthResult(new AuthError("Invalid state"));
        }

        String code = resp.getCode();
        String tokenEndpoint = providerMetadata.getTokenEndpoint();

        String verifier = pkceChallenge.getCodeVerifier();
        AuthCodeContext authCodeContext = new AuthCodeContext();
        authCodeContext.setClientId(clientId);
        authCodeContext.setScope(scopes);
        authCodeContext.setRedirectUri(redirectUri);
        authCodeContext.setCode(code);
        authCodeContext.setTokenEndpoint(tokenEndpoint);
        authCodeContext.setCodeVerifier(verifier);
        // The redirect URI sent here is the same one used in the authorization request.
        AuthResult authResult = oidcClient.exchangeAuthorizationCode(authCodeContext);

        if (cb.isNonceRequired() && !nonceValidator.matches(authResult.getIdToken(), requestNonce)) {
            return new AuthResult(new AuthError("Nonce validation failed"));
        }

        return authResult;
    }

    private AuthResponse awaitResponse() throws InterruptedException, ExecutionException {
        // completeOnTimeout supplies this response if the future isn't done in time, so get
        // returns instead of throwing a TimeoutException.
        AuthResponse timeoutResponse = AuthResponse.empty().setError("Response from the IDP timed out.");
        long timeout = Duration.ofMinutes(callbackServer.getTimeoutMinutes()).toMillis();
        return callbackServer.getFuture()
            .completeOnTimeout(timeoutResponse, timeout, TimeUnit.MILLISECONDS)
            .get();
    }

    private ProviderMetadata discover(OidcCallbackContext ctx) {
        String wellKnown = DiscoveryUrls.wellKnownUrl(ctx.getIssuerUrl());
        return oidcClient.fetchDiscoveryDocument(wellKnown);
    }

    @Override
    public void close() {
        // Gives the server 10 seconds to stop; cancelWait allows 1 millisecond.
        callbackServer.stop(10L, TimeUnit.SECONDS);
    }

    public void cancelWait() {
        callbackServer.stop(1L, TimeUnit.MILLISECONDS);
    }

}
