package app.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import app.session.accessmanager.AccessManagerService;
import app.session.accessmanager.TokenStore;
import t3.common.license.ChatTab;
import t3.common.license.LicenseEntry;
import t3.common.oidc.OidcTokens;

/**
 * The signed-in session of the Access Manager: its tokens (kept in the token store between
 * starts) and what they say of the user. Listeners hear of each sign-in and sign-out.
 */
public final class SessionManager {

	private static final SessionManager INSTANCE = new SessionManager();
	private static final AccessManagerService SESSION = new AccessManagerService();
	private static final SessionListeners LISTENERS = new SessionListeners();

	private final SessionStateHolder state = new SessionStateHolder();
	/**
	 * Volatile for the double-checked load in getToken.
	 */
	private volatile boolean loaded;

	private SessionManager() {
	}

	public static SessionManager getInstance() {
		return INSTANCE;
	}

	/** The sign-in service of the session. */
	public static Authenticator getCurrentSession() {
		return SESSION;
	}

	public static SessionListeners getSessionListeners() {
		return LISTENERS;
	}

	/** The session's tokens, read from the token store the first time; null when signed out. */
	public OidcTokens getToken() {
		if (!loaded) {
			synchronized (this) {
				if (!loaded) {
					// Marked before the store is read, so an empty or failing load is not retried
					// on every call.
					loaded = true;
					TokenStore.getInstance().loadTokens().ifPresent(this::applyToken);
				}
			}
		}
		// Read outside the lock; the holder gives the current state.
		return state.getState().token();
	}

	public void setToken(OidcTokens token) {
		// Marking the store as loaded first keeps a later getToken from replacing these tokens
		// with the stored ones.
		loaded = true;
		applyToken(token);
		// Listeners are told after the state is set, so a listener reading it sees the new tokens.
		LISTENERS.fire(token);
	}

	private void applyToken(OidcTokens token) {
		// The tokens are kept even when their ID token cannot be read; the user id, session id and
		// expiry are then not set here.
		state.setToken(token);
		if (token == null || token.getIdToken() == null) {
			return;
		}
		try {
			JwtClaims claims = new JwtClaims(token.getIdToken());
			state.setUserId(claims.getSubject());
			state.setSessionId(claims.getSessionId());
			// The session's expiry comes from the ID token, not from the access token.
			state.setExpiry(claims.getExpiry());
		} catch (RuntimeException e) {
			Logger.warn("The ID token cannot be read: " + e.getMessage());
		}
	}

	public SessionSnapshot getState() {
		// Triggers the first load, so a snapshot taken before any getToken still sees the stored
		// tokens.
		getToken();
		return state.getState();
	}

	/** Keeps the tokens for the next start. */
	public void saveToken() {
		OidcTokens token = getToken();
		if (token != null) {
			TokenStore.getInstance().saveTokens(token);
		}
	}

	/** Signs out locally: the tokens are dropped here and in the token store. */
	public void clear() {
		// Marked as loaded so that the stored tokens, cleared just below, are not read back.
		loaded = true;
		state.clear();
		TokenStore.getInstance().clear();
		LISTENERS.fire(null);
	}

	public boolean isAuthenticated() {
		OidcTokens token = getToken();
		// Tokens that carry an error count as signed out, even when they hold an access token.
		return token != null && !token.hasError() && token.getAccessToken() != null;
	}

	/** The Access Manager licence of the signed-in user; null when nobody is signed in. */
	public LicenseEntry getSession() {
		if (!isAuthenticated()) {
			return null;
		}
		String name = null;
		String email = null;
		try {
			// getToken is not null here, because isAuthenticated checked it. Name and email stay
			// null when the ID token cannot be read, and the licence is still built.
			JwtClaims claims = new JwtClaims(getToken().getIdToken());
			name = claims.getName();
			email = claims.getEmail();
		} catch (RuntimeException e) {
			Logger.warn("The ID token cannot be read: " + e.getMessage());
		}
		String organization = AccessManager.getInstance().getOrganization();
		return new ChatTab(name, email, organization, organization).toLicense();
	}

	/**
	 * Who hears of sign-ins (the new tokens) and sign-outs (null). While paused, nobody is told.
	 */
	public static final class SessionListeners {
		/**
		 * Copy-on-write lets fire walk the list while listeners are added from another thread.
		 * Each fire sees the list as it was when it began.
		 */
		private final List<Consumer<OidcTokens>> listeners = new CopyOnWriteArrayList<>();
		private volatile boolean paused;

		public void add(Consumer<OidcTokens> listener) {
			listeners.add(listener);
		}

		public void pause() {
			paused = true;
		}

		public void resume() {
			paused = false;
		}

		void fire(OidcTokens token) {
			// Events fired while paused are dropped, not queued; resume does not replay them.
			if (paused) {
				return;
			}
			for (Consumer<OidcTokens> listener : listeners) {
				try {
					listener.accept(token);
				} catch (RuntimeException e) {
					// A failing listener is logged, and the remaining listeners are still told.
					Logger.error(e, "A session listener failed");
				}
			}
		}
	}
}
