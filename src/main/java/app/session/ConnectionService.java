package app.session;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import t3.common.auth.oidc.model.AuthError;
import t3.common.auth.oidc.model.AuthResult;
import t3.common.oidc.Either;
import t3.common.oidc.Left;
import t3.common.oidc.OidcAuthenticator;
import t3.common.oidc.OidcTokenClient;
import t3.common.oidc.OidcTokens;
import t3.common.oidc.Outcome;
import t3.common.oidc.Right;
import app.session.accessmanager.EndpointConfig;
import app.session.accessmanager.LoginRequestConfig;
import app.session.accessmanager.LoginThread;
import app.session.accessmanager.OidcRedirectSettings;

/**
 * The sign-in calls of the Access Manager: its identity provider is the Access Manager's own
 * realm, signed in to in the browser.
 */
public class ConnectionService {

	/** Signs in through the browser; completes with the tokens or with tokens that carry the error. */
	public CompletableFuture<OidcTokens> loginAsync() {
		CompletableFuture<OidcTokens> future = new CompletableFuture<>();
		try {
			OidcRedirectSettings redirect = OidcRedirectSettings.getInstance();
			// Each sign-in picks a new port and stores it in the shared redirect settings.
			redirect.setPort(freePort());
			LoginThread thread = new LoginThread(future, loginConfig(), redirect, new OidcTokenClient());
			// Cancelling the returned future interrupts the login thread.
			future.whenComplete((tokens, e) -> {
				if (future.isCancelled()) {
					thread.interrupt();
				}
			});
			thread.start();
		} catch (Exception e) {
			// Setup failures, such as an invalid endpoint, complete normally with error tokens
			// rather than exceptionally, so callers must check the tokens.
			future.complete(new OidcTokens(e.getMessage()));
		}
		return future;
	}

	/** New tokens for a refresh token; the error when the identity provider refuses. */
	public CompletableFuture<Either<AuthError, OidcTokens>> loginWithToken(String refreshToken) {
		// Runs on the common pool; a refusal gives Left, while an exception thrown here completes
		// the future exceptionally.
		return CompletableFuture.supplyAsync(() -> {
			AuthResult result = new OidcAuthenticator().refreshAuthentication(refreshToken, loginConfig());
			if (result.hasError()) {
				return new Left<>(result.getError());
			}
			return new Right<>(new OidcTokens(result.getIdToken(), result.getAccessToken(), result.getRefreshToken(),
					result.getExpiresIn()));
		});
	}

	/** Ends the identity provider's session of that ID token in the browser. */
	public CompletableFuture<Outcome> fetchDetailsAsync(String idToken) {
		return CompletableFuture.supplyAsync(() -> {
			LoginRequestConfig config = loginConfig();
			config.setRefreshToken(idToken);
			return new OidcAuthenticator().logout(config);
		});
	}

	private static LoginRequestConfig loginConfig() {
		// Throws IllegalStateException when the endpoint is not a valid address.
		EndpointConfig endpoints = AccessManager.getInstance().getEndpoints();
		LoginRequestConfig config = new LoginRequestConfig();
		config.setIssuerUrl(endpoints.loginRealmPath());
		return config;
	}

	/** A port of the loopback address that is free now, for the sign-in's callback server. */
	private static int freePort() throws IOException {
		// Port 0 lets the system choose; bound to loopback only, with a backlog of 1.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
