/*
 * Handles login, logout, token refresh and refresh scheduling for the access manager. It uses
 * ConnectionService for the network calls and SessionManager for the current tokens. loginAsync
 * stores and saves new tokens, loads connections and marks the tree view logged in. logUserOut and
 * refreshToken block on their calls and clear the session when they fail, and logout always clears
 * it. Refresh ticks call refreshToken, and UI work goes through SwtUtils.asyncExec.
 */
package app.session.accessmanager;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.common.auth.LoginContext;
import t3.common.oidc.Left;
import t3.common.oidc.OidcTokens;
import t3.common.auth.oidc.model.AuthError;
import t3.common.connection.RefreshTickListener;
import app.eldanex.gui.AppWindow;
import app.session.AccessManager;
import app.session.Authenticator;
import app.session.ConnectionService;
import app.session.RefreshWindow;
import app.session.SessionManager;
import app.utils.ThrowableUtils;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.gui.connection.MessageDialogIcon;
import t3.utils.swt.SwtUtils;

public class AccessManagerService implements Authenticator, RefreshTickListener {

	private final ConnectionService client;

	public AccessManagerService() {
		client = new ConnectionService();
	}

	@Override
	public CompletableFuture<Void> loginAsync(LoginContext parent) {
		CompletableFuture<OidcTokens> response = client.loginAsync();

		// A separate future is returned so that tokens carrying an error become an exceptional
		// completion, and so that cancelling it can be passed on to the pending login.
		CompletableFuture<Void> future = new CompletableFuture<>();
		response.thenAccept(t -> {
			// Login failures arrive as tokens with an error, not as an exceptional future, so they
			// are turned into an exception here.
			if (t.hasError()) {
				future.completeExceptionally(new Throwable(t.getError()));
				return;
			}

			// The token is set and saved before connections are loaded and the tree view is marked
			// logged in.
			SessionManager.getInstance().setToken(t);
			SessionManager.getInstance().saveToken();

			AccessManager.getInstance().loadConnections();
			AppWindow.getInstance().getTreeView().setLoggedIn(true);
			future.complete(null);
		}).exceptionally(e -> {
			future.completeExceptionally(e);
			return null;
		});

		// Cancelling a CompletableFuture completes it, so this callback runs and cancels the
		// underlying login future too.
		future.whenComplete((v,ex)->{
			if(future.isCancelled()) {
				// Cancel the pending login
				response.cancel(true);
			}
		});

		return future;
	}

	@Override
	public void logUserOut(){
		var token = SessionManager.getInstance().getToken();
		// Logout needs an id token; without one it logs an error and returns without clearing the
		// session.
		if (token == null || StringUtils.isBlank(token.getIdToken())) {
			Logger.error("An attempt was made to logUserOut through the access manager in the absence of any tokens.");
			return;
		}

		var idToken = token.getIdToken();
		try {
			// get() blocks the calling thread until fetchDetailsAsync finishes.
			var response = client.fetchDetailsAsync(idToken).get();
			if (response.hasFailure()) {
				Logger.error(response.getFailure());
				showLogoutError(response.getFailure());
			}
			else {
				// Open connections are closed only when the logout call reports no failure.
				closeUserConnections();
			}
		}
		catch (Exception e) {
			Logger.error(e);
			showLogoutError(e);
		}
		finally {
			// The session is cleared in every case, whether the call succeeded, reported a failure
			// or threw.
			SessionManager.getInstance().clear();
		}
	}

	private void closeUserConnections() {
		// The whole loop runs on the UI thread, because it reads and changes the tree view and the
		// open connections.
		SwtUtils.asyncExec(() -> {
			var openConnections = (java.util.List<app.utils.connman.MongoServerConnection>) AppWindow.getInstance().getTreeView().getConnections();
			// Every child of every cached server node is matched by id against every open
			// connection, and each match is closed before the tree view is set to logged out.
			var servers = AccessManager.getInstance().getCachedConnectionTree().getNodes();
			for (var server : servers) {
				for (var conn : server.getChildren()) {
					for (var openConn : openConnections) {
						if (conn.getId().equals(openConn.getConnectionId()))
							AppWindow.getInstance().getMongoApp().closeConnection(openConn);
					}
				}
			}
			AppWindow.getInstance().getTreeView().setLoggedIn(false);
		});
	}

	private void showLogoutError(Throwable e) {
		SwtUtils.asyncExec(() -> {
			var message = ThrowableUtils.describeWithType(e);
			MessageDialogs.open(
					AppWindow.getShell(),
					"An error occurred during logout",
					message,
					MessageDialogs.options().withIcon(MessageDialogIcon.ERROR).withButtonLabel("Logout")
			);
		});
	}

	@Override
	public boolean isLoggedIn() {
		return AccessManager.getInstance().isAuthenticated();
	}

	@Override
	public void onRefreshTick(int seconds) {
		refreshToken();
	}

	@Override
	public void refreshToken() {
		var token = SessionManager.getInstance().getToken();
		// A refresh needs a refresh token; without one it logs an error and returns without
		// touching the session.
		if (token == null || StringUtils.isBlank(token.getRefreshToken())) {
			Logger.error("An attempt was made to initiate a token refresh through the access manager in the absence of any tokens.");
			return;
		}

		var refreshToken = token.getRefreshToken();
		try {
			// exceptionally turns a failed future into a Left AuthError, so both failure paths
			// reach the isLeft branch; get() can still throw, for example on interruption, which
			// the catch handles.
			var response = client
					.loginWithToken(refreshToken)
					.exceptionally(e -> new Left<>(new AuthError(e.getMessage()))).get();
			if (response.isLeft()) {
				Logger.error(response.getLeft());
				// A refresh that fails clears the session, so the user has to log in again.
				SessionManager.getInstance().clear();
			}
			else {
				OidcTokens newTokens = response.getRight();
				SessionManager.getInstance().setToken(newTokens);
				SessionManager.getInstance().saveToken();
			}
		}
		catch (Exception e) {
			Logger.error(e);
			SessionManager.getInstance().clear();
		}
	}

	@Override
	public void scheduleRefresh() {
		RefreshWindow refreshWindow = RefreshWindow.fromToken(SessionManager.getInstance().getToken());
		// When RefreshWindow.fromToken returns null, the refresher falls back to one minute.
		Duration duration = refreshWindow != null ? refreshWindow.getDuration() : Duration.ofMinutes(1);
		TokenRefresher.getInstance().startAutoRefresh(duration);
	}

	@Override
	public void stopRefresh() {
		TokenRefresher.getInstance().stop();
	}
}
