package app.session;

import java.time.Instant;

import t3.common.oidc.OidcTokens;

/**
 * The state of a sign-in session at one moment.
 */
public record SessionSnapshot(OidcTokens token, String sessionId, String userId, Instant expiry) {
}
