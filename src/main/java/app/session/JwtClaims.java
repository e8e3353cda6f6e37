package app.session;

import java.time.Instant;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

/**
 * The claims of a signed-in user's token, read without checking its signature (the token came
 * straight from the identity provider over TLS or the loopback).
 */
public final class JwtClaims {

	private final DecodedJWT jwt;

	/** @throws com.auth0.jwt.exceptions.JWTDecodeException when the text is no JWT */
	public JwtClaims(String token) {
		this.jwt = JWT.decode(token);
	}

	public String getSubject() {
		return jwt.getSubject();
	}

	public String getEmail() {
		return jwt.getClaim("email").asString();
	}

	public String getName() {
		return jwt.getClaim("name").asString();
	}

	/** The token's own id ("jti"). */
	public String getTokenId() {
		return jwt.getId();
	}

	/** The region the account is served from ("region"); null when the token has none. */
	public String getRegion() {
		return jwt.getClaim("region").asString();
	}

	/** The identity provider's session id ("sid"). */
	public String getSessionId() {
		return jwt.getClaim("sid").asString();
	}

	/** Null when the token has no expiry. */
	public Instant getExpiry() {
		return jwt.getExpiresAtAsInstant();
	}

	/** Null when the token does not say when it was issued. */
	public Instant getIssuedAt() {
		return jwt.getIssuedAtAsInstant();
	}
}
