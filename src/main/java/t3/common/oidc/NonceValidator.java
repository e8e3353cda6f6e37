/*
 * Checks whether the provider's metadata advertises a nonce claim, and whether an ID token's nonce
 * claim equals the nonce sent with the request.
 */
package t3.common.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.ProviderMetadata;

public class NonceValidator {

    public boolean matches(String idToken, String requestNonce) {
        // A null, malformed or nonce-less token gives null here, which counts as a mismatch.
        String responseNonce = decodeNonce(idToken);
        if (responseNonce != null && requestNonce.equals(responseNonce)) {
            return true;
        }
        Logger.error("'request nonce' = [" + requestNonce + "] 'response nonce' from  the IDP = [" + responseNonce + "]");
        return false;
    }

    private String decodeNonce(String idToken) {
        try {
            // JWT.decode parses without verifying the signature; only the claim is read.
            DecodedJWT jwt = JWT.decode(idToken);
            return jwt.getClaim("nonce").asString();
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return null;
    }

    public boolean supportsNonce(ProviderMetadata providerMetadata) {
        return providerMetadata.supportsClaim("nonce");
    }

}
