package app.session;

import java.util.concurrent.CompletableFuture;

import t3.common.auth.LoginContext;

/**
 * A sign-in service: signs the user in and out and keeps the session's tokens fresh.
 */
public interface Authenticator {

	/** Completes once the user is signed in; exceptionally when the sign-in failed. */
	CompletableFuture<Void> loginAsync(LoginContext parent);

	void logUserOut();

	boolean isLoggedIn();

	void refreshToken();

	/** Starts refreshing the tokens in the background before they expire. */
	void scheduleRefresh();

	/**
	 * Stops what scheduleRefresh started; AccessManager.logout calls it before logUserOut.
	 */
	void stopRefresh();
}
