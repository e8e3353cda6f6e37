/*
 * Shared helpers for the browser and device flows: building the space-separated scope string from
 * provider metadata and generating random values used as state and nonce.
 */
package t3.common.oidc;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.ProviderMetadata;

public abstract class OidcFlowBase {

    /**
     * Adds the default scopes the provider advertises (all of them if it advertises none) to the requested ones.
     */
    public String buildScopes(List<String> additionalScopes, ProviderMetadata providerMetadata) {
        // A null list fails here; duplicate requested scopes are merged.
        HashSet<String> additionalScopesSet = new HashSet<>(additionalScopes);
        List<String> scopesSupported = List.of(providerMetadata.getScopesSupported());
        Set<String> scopes = new HashSet<>();

        if (scopesSupported.contains("openid") || scopesSupported.isEmpty()) {
            scopes.add("openid");
        }

        if (scopesSupported.contains("offline_access") || scopesSupported.isEmpty()) {
            scopes.add("offline_access");
        }

        if (scopesSupported.contains("profile") || scopesSupported.isEmpty()) {
            scopes.add("profile");
        }

        scopes.addAll(additionalScopesSet);
        // HashSet order is unspecified: supported ["openid","email"] with requested ["api"] gives
        // "openid" and "api" in either order.
        String joinedScopes = String.join(" ", scopes);

        Logger.info("OIDC scope attached to URL: " + joinedScopes);
        return joinedScopes;
    }

    public String generateState() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        // 32 bytes encode to 43 URL-safe Base64 characters without padding, usable in a query
        // parameter as is.
        return Base64.encodeBase64URLSafeString(bytes);
    }

}
