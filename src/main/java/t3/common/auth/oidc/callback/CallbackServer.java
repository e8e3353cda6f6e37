package t3.common.auth.oidc.callback;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.pmw.tinylog.Logger;

import t3.common.oidc.AuthResponse;
import t3.common.oidc.HttpResponses;

/**
 * The local HTTP server that receives the identity provider's redirect at the end of a browser
 * sign-in. The first redirect completes {@link #getFuture()} with its code and state, or its
 * error; the browser is then shown the success or failure page.
 */
public class CallbackServer {

	/** Held by whoever runs a browser sign-in, so only one at a time listens on the port. */
	public static final ReentrantLock LOCK = new ReentrantLock();

	private final CallbackServerConfig config;
	/**
	 * Completed at most once: the first redirect or stop() wins, and later completions are
	 * ignored.
	 */
	private final CompletableFuture<AuthResponse> future = new CompletableFuture<>();
	private Server server;

	public CallbackServer(CallbackServerConfig config) {
		this.config = config;
	}

	/**
	 * Binds the port on the host of the configured base address (this machine's loopback); a
	 * port in use is tried again once a second up to the configured number of times.
	 */
	public synchronized void start() throws Exception {
		Exception failure = null;
		// Tries at least once even with a retry count of 0 or less, so failure is set whenever the
		// loop ends.
		for (int attempt = 0; attempt < Math.max(1, config.getRetryCount()); attempt++) {
			Server candidate = new Server();
			ServerConnector connector = new ServerConnector(candidate);
			connector.setHost(java.net.URI.create(config.getBaseUrl()).getHost());
			connector.setPort(config.getPort());
			candidate.addConnector(connector);
			candidate.setHandler(new RedirectHandler());
			try {
				candidate.start();
				// Kept only once it has started, so stop() never stops a server that failed to
				// bind.
				server = candidate;
				// With port 0 the system picks the port; storing it here makes getRedirectUrl()
				// carry the real port.
				config.setPort(connector.getLocalPort());
				Logger.info("OIDC callback server listening at " + config.getBaseUrl());
				return;
			} catch (Exception e) {
				failure = e;
				// Stops the failed server so its threads and connector are freed before the next
				// attempt.
				candidate.stop();
				Logger.warn("OIDC callback server could not bind port " + config.getPort() + ": " + e.getMessage());
				// It sleeps after the last attempt as well: with 3 attempts, the failure is thrown
				// after about 3 seconds.
				TimeUnit.SECONDS.sleep(1);
			}
		}
		throw failure;
	}

	public String getRedirectUri() {
		return config.getRedirectUrl();
	}

	public int getTimeoutMinutes() {
		return config.getTimeoutMinutes();
	}

	/** Completes with the first redirect; with an error response if the server stops first. */
	public CompletableFuture<AuthResponse> getFuture() {
		return future;
	}

	public synchronized void stop(long timeout, TimeUnit unit) {
		// Completed first, so a waiting sign-in ends even when no server is running; this has no
		// effect if a redirect came first.
		future.complete(AuthResponse.empty().setError("The sign-in was cancelled."));
		if (server == null) {
			return;
		}
		try {
			// For example, 2 SECONDS gives a stop timeout of 2000 ms.
			server.setStopTimeout(unit.toMillis(timeout));
			server.stop();
		} catch (Exception e) {
			Logger.warn(e, "Stopping the OIDC callback server failed");
		}
		// Cleared so a second stop() only completes the future again, which does nothing.
		server = null;
	}

	private String page(String resource) {
		try (InputStream in = CallbackServer.class.getClassLoader().getResourceAsStream(resource)) {
			// A missing resource or a read failure gives an empty page instead of failing the
			// answer.
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private final class RedirectHandler extends Handler.Abstract {
		@Override
		public boolean handle(Request request, Response response, Callback callback) {
			String path = Request.getPathInContext(request);
			// Compared against the path only; the query string is not part of it.
			if (path.equals(config.getRedirectPath())) {
				Fields query = Request.extractQueryParameters(request);
				AuthResponse answer = AuthResponse.empty()
						.setCode(query.getValue("code"))
						.setState(query.getValue("state"))
						.setError(query.getValue("error"))
						.setErrorDescription(query.getValue("error_description"));
				// An answer with no error but no code, for example one with only a state, still
				// counts as failed.
				boolean failed = answer.getError() != null || answer.getCode() == null;
				// Completed before the browser is answered, so the sign-in can go on whatever the
				// browser does next.
				future.complete(answer);
				if (config.isRedirectEnabled()) {
					HttpResponses.sendRedirect(response, callback,
							config.getBaseUrl() + (failed ? config.getFailurePath() : config.getSuccessPath()));
				} else {
					HttpResponses.sendOk(response, callback, page(failed ? config.getFailurePage() : config.getSuccessPage()));
				}
			} else if (path.equals(config.getSuccessPath())) {
				HttpResponses.sendOk(response, callback, page(config.getSuccessPage()));
			} else if (path.equals(config.getFailurePath())) {
				HttpResponses.sendOk(response, callback, page(config.getFailurePage()));
			} else {
				// Any other path, such as a favicon request, gets 404 and leaves the future alone.
				Response.writeError(request, response, callback, 404);
			}
			// True for every request: this handler answers all of them.
			return true;
		}
	}
}
