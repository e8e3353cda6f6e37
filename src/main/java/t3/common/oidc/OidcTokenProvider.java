/*
 * Chooses the tokens a connection uses by trying three sources in order: a refresh with the
 * request's refresh token, then tokens the caller already holds, then a full sign-in through
 * OidcAuthenticator. A failed refresh is logged and the next source is tried. A failed sign-in, or
 * any exception, is returned as an OidcTokens built from the error message.
 */
package t3.common.oidc;

import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.AuthResult;

public class OidcTokenProvider {

    private final OidcAuthenticator authenticator;

    public OidcTokenProvider() {
        authenticator = new OidcAuthenticator();
    }

    /**
     * Uses the given authenticator instead of creating a new one.
     */
    public OidcTokenProvider(OidcAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public OidcTokens resolveTokens(MongoOidcAuthRequest authRequest, OidcTokens existingTokens) {
        try {
            // The refresh token the driver holds from an earlier sign-in; a null value skips
            // the refresh step.
            String refreshToken = authRequest.getRefreshToken();
            if (refreshToken != null) {
                // authRequest is passed as the callback context, so MongoOidcAuthRequest has to be
                // an OidcCallbackContext.
                AuthResult refreshResult = authenticator.refreshAuthentication(refreshToken, authRequest);
                if(!refreshResult.hasError()){
                    return new OidcTokens(
                            refreshResult.getIdToken(),
                            refreshResult.getAccessToken(),
                            refreshResult.getRefreshToken(),
                            refreshResult.getExpiresIn());
                }

                // A failed refresh does not end the method; control falls through to the existing
                // tokens or to a new sign-in.
                Logger.error("Refresh token process finished with error: " + refreshResult.getError());
            }

            // Existing tokens are returned as given; this method does not call isExpired on them.
            if (existingTokens != null) {
                Logger.info("Reusing existing OIDC tokens for connection " + authRequest.getUserName());
                return existingTokens;
            }

            AuthResult result = authenticator.authenticate(authRequest);
            if (result.hasError()) {
                // The error's string form becomes the OidcTokens error, so hasError is true and
                // every token field is null.
                return new OidcTokens(result.getError().toString());
            }

            return new OidcTokens(
                    result.getIdToken(),
                    result.getAccessToken(),
                    result.getRefreshToken(),
                    result.getExpiresIn());

        } catch (Exception ex) {
            Logger.error(ex);
            return new OidcTokens(ex.getMessage());
        }
    }
}
