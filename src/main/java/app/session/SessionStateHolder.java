/*
 * Keeps one SessionSnapshot of token, session id, user id and expiry behind this object's monitor;
 * each setter swaps in a new snapshot with one field changed and the other three copied from the
 * current one.
 */
package app.session;

import java.time.Instant;

import t3.common.oidc.OidcTokens;

/**
 * Mutable session state holder.
 */
public final class SessionStateHolder {
	/**
	 * Starts as an all-null snapshot, and clear returns to it, so callers of getState must handle
	 * null fields.
	 */
	private SessionSnapshot state = new SessionSnapshot(null, null, null, null);

	/**
	 * Setters replace this reference instead of editing the returned snapshot, so a caller keeps
	 * the snapshot it read even if another thread changes the session afterwards.
	 */
	public synchronized SessionSnapshot getState() {
		return state;
	}

	public synchronized void setToken(OidcTokens token) {
		state = new SessionSnapshot(
				token,
				state.sessionId(),
				state.userId(),
				state.expiry()
		);
	}

	public synchronized void setUserId(String userId) {
		state = new SessionSnapshot(
				state.token(),
				state.sessionId(),
				userId,
				state.expiry()
		);
	}

	public synchronized void setExpiry(Instant expiry) {
		state = new SessionSnapshot(
				state.token(),
				state.sessionId(),
				state.userId(),
				expiry
		);
	}

	public synchronized void setSessionId(String sessionId) {
		state = new SessionSnapshot(
				state.token(),
				sessionId,
				state.userId(),
				state.expiry()
		);
	}

	public synchronized void clear() {
		state = new SessionSnapshot(null, null, null, null);
	}
}
