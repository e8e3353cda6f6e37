package app.session;

import java.time.Duration;
import java.time.Instant;

import org.pmw.tinylog.Logger;

import t3.common.oidc.OidcTokens;

/**
 * When the access token of a session expires and when it is due for a refresh: once three
 * quarters of its lifetime have passed.
 */
public final class RefreshWindow {

	private final Instant issuedAt;
	private final Instant expiresAt;

	private RefreshWindow(Instant issuedAt, Instant expiresAt) {
		this.issuedAt = issuedAt;
		this.expiresAt = expiresAt;
	}

	/**
	 * The window of the tokens' access token; null without tokens or when the access token is no
	 * JWT with an expiry.
	 */
	public static RefreshWindow fromToken(OidcTokens tokens) {
		if (tokens == null || tokens.hasError() || tokens.getAccessToken() == null) {
			return null;
		}
		try {
			JwtClaims claims = new JwtClaims(tokens.getAccessToken());
			Instant expiry = claims.getExpiry();
			if (expiry == null) {
				return null;
			}
			Instant issued = claims.getIssuedAt();
			if (issued == null) {
				// Without an issue time, the start is taken as expires_in seconds before the
				// expiry. A negative expires_in counts as 0, so the lifetime is zero and the
				// refresh falls at the expiry itself.
				issued = expiry.minusSeconds(Math.max(0, tokens.getExpiresIn()));
			}
			return new RefreshWindow(issued, expiry);
		} catch (RuntimeException e) {
			Logger.warn("The access token cannot be read: " + e.getMessage());
			return null;
		}
	}

	public static boolean isRefreshDue(RefreshWindow window) {
		// Due from the refresh moment on: a refresh moment equal to now already counts as due.
		return !Instant.now().isBefore(window.getRefreshAt());
	}

	/** Three quarters into the token's lifetime. */
	public Instant getRefreshAt() {
		Duration lifetime = Duration.between(issuedAt, expiresAt);
		// Multiplying before dividing keeps the quarter from being rounded first. An hour-long
		// token is due 45 minutes after issue.
		return issuedAt.plus(lifetime.multipliedBy(3).dividedBy(4));
	}

	public Instant getExpiresAt() {
		return expiresAt;
	}

	/** How often to check whether a refresh is due: a quarter of the lifetime, at least 10 seconds. */
	public Duration getDuration() {
		Duration quarter = Duration.between(issuedAt, expiresAt).dividedBy(4);
		// A 20 s lifetime gives 5 s, which is raised to 10 s. A one-hour lifetime gives 15
		// minutes.
		return quarter.compareTo(Duration.ofSeconds(10)) < 0 ? Duration.ofSeconds(10) : quarter;
	}
}
