package t3.sharing.session;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.session.SessionManager;
import t3.common.oidc.OidcTokens;
import t3.sharing.service.ShareService;

/**
 * The session with the team-sharing server: it asks the server for the events after the last one
 * it has seen, every {@value #POLL_SECONDS} seconds, as the signed-in user, and hands them to the
 * share service. Without a signed-in user there is nothing to ask for.
 */
public enum ShareSession {
	INSTANCE;

	/**
	 * Counted from the end of one poll to the start of the next (fixed delay).
	 */
	static final long POLL_SECONDS = 60;
	private static final Duration TIMEOUT = Duration.ofSeconds(10);

	private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> polling;
	private long lastSequence;

	public synchronized void start() {
		restart(0L);
	}

	/** Starts polling anew after the delay, for instance after the signed-in account changed. */
	public synchronized void restart(long delayMillis) {
		// cancel(false) lets a poll already running finish.
		if (polling != null) polling.cancel(false);
		if (executor == null) {
			// Created on first use. A daemon thread does not keep the JVM from exiting.
			executor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "ShareSession");
				t.setDaemon(true);
				return t;
			});
		}
		// Events are asked for from the start again, for instance for a newly signed-in account.
		lastSequence = 0;
		// With delay 0 the first poll runs at once, then 60000 ms after each one ends.
		polling = executor.scheduleWithFixedDelay(this::poll, delayMillis, TimeUnit.SECONDS.toMillis(POLL_SECONDS), TimeUnit.MILLISECONDS);
	}

	public synchronized void stop() {
		if (executor != null) {
			// shutdownNow interrupts a running poll. The next start() builds a new executor.
			executor.shutdownNow();
			executor = null;
			polling = null;
		}
	}

	@SuppressWarnings("unchecked")
	private void poll() {
		OidcTokens token = SessionManager.getInstance().getToken();
		// No signed-in user: this round is skipped and the next poll tries again.
		if (token == null || token.getAccessToken() == null) return;
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(ShareService.getServerUrl() + "/events?after=" + lastSequence))
					.timeout(TIMEOUT)
					.header("Authorization", "Bearer " + token.getAccessToken())
					.GET().build();
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
			// Only 200 counts here, not any 2xx.
			if (response.statusCode() != 200) {
				Logger.debug("Share server answered {}", response.statusCode());
				return;
			}
			List<Document> events = Document.parse(response.body()).getList("events", Document.class, List.of());
			for (Document event : events) {
				// Only ever rises, so events out of order do not move it back. An event without
				// "seq" leaves it unchanged. It is raised before dispatch, so an event is not
				// asked for again even when its dispatch throws.
				lastSequence = Math.max(lastSequence, event.get("seq", Number.class) == null ? lastSequence : event.get("seq", Number.class).longValue());
				ShareService.INSTANCE.dispatch(event);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			Logger.debug("Share server not reached: {}", e.getMessage());
		}
	}
}
