/*
 * Runs a browser-based OIDC authorization on a daemon thread and completes the given future with
 * OidcTokens. Success, error, cancellation and exceptions all complete the future normally. Every
 * outcome except success builds the tokens from a message, so callers must check the tokens for an
 * error instead of relying on exceptional completion.
 */
package app.session.accessmanager;

import java.util.concurrent.CompletableFuture;

import org.pmw.tinylog.Logger;

import t3.common.oidc.OidcBrowserLogin;
import t3.common.oidc.OidcTokenClient;
import t3.common.oidc.OidcTokens;
import t3.common.auth.oidc.model.AuthResult;

public class LoginThread extends java.lang.Thread {
	
	private final CompletableFuture future;
	private final OidcTokenClient config;
	private final LoginRequestConfig settings;
	private final OidcRedirectSettings sshConfig;
	private OidcBrowserLogin client;
	
	public LoginThread(CompletableFuture future, LoginRequestConfig settings, OidcRedirectSettings sshConfig, OidcTokenClient config) {
		// Daemon thread, so a login still waiting on the browser does not keep the JVM from
		// exiting.
		super("Acme::" + LoginThread.class.getSimpleName());
		setDaemon(true);
		this.future = future;
		this.settings = settings;
		this.sshConfig = sshConfig;
		this.config = config;
	}
	
	@Override
	public void run() {
		try {
			// An interrupt before start gives the cancel result without opening a browser login.
			if (Thread.currentThread().isInterrupted()) {
				future.complete(new OidcTokens("Canceled by user."));
				return;
			}
			
			client = new OidcBrowserLogin(config, sshConfig);
			
			// Blocks until the authorization ends; an interrupt while waiting arrives as the
			// InterruptedException caught below.
			AuthResult result = client.authorize(settings);
			
			if (result.hasError()) {
				// Authentication failed
				future.complete(new OidcTokens(result.getError().toString()));
			}
			else {
				// Authentication succeeded
				OidcTokens tokens = new OidcTokens(
					result.getIdToken(),
					result.getAccessToken(),
					result.getRefreshToken(),
					result.getExpiresInSeconds()
				);
				future.complete(tokens);
			}
			
			// On the normal path the client is closed only after the future has been completed.
			client.close();
		}
		catch (InterruptedException e) {
			if (client != null) {
				// On interruption the wait is cancelled instead of calling close.
				client.cancelWait();
			}
			future.complete(new OidcTokens("Canceled by user."));
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			Logger.error(e);
			if (client != null) {
				client.close();
			}
			future.complete(new OidcTokens(e.getMessage()));
		}
	}
	
}
