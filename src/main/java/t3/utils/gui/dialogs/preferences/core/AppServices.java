package t3.utils.gui.dialogs.preferences.core;

import java.time.Duration;

import app.session.Authenticator;
import app.session.SessionManager;
import t3.common.license.TabKind;

/**
 * The services the start sets up around the licence: how long the licence server may take to
 * answer, and the signed-in session of the Access Manager.
 */
public final class AppServices {

	private static final AppServices INSTANCE = new AppServices();

	private AppServices() {
	}

	public static AppServices getInstance() {
		return INSTANCE;
	}

	/** The sign-in service of the session (sign in, sign out, token refresh). */
	public static Authenticator sessions() {
		// The session currently held by the SessionManager.
		return SessionManager.getCurrentSession();
	}

	/** How long, in milliseconds, a request to the licence server may take. */
	public void setTimeout(int millis) {
		// The value goes to the licence requests as a Duration.
		TabKind.setRequestTimeout(Duration.ofMillis(millis));
	}

	/** Keeps a signed-in session signed in: its tokens are refreshed before they expire. */
	public void initialize() {
		// Without a signed-in session nothing is scheduled; a later sign-in has to start the
		// refresh itself.
		if (SessionManager.getInstance().isAuthenticated()) {
			sessions().scheduleRefresh();
		}
	}
}
