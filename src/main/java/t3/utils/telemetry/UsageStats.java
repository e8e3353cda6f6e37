/*
 * Buffers usage events from the telemetry reporter and posts them as one "events" record through
 * TelemetryClient, sixty seconds after initialize, then every sixty seconds and once at shutdown.
 * receive and flush share the pending list under its lock.
 */
package t3.utils.telemetry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

import app.utils.PermissionChecker;
import t3.utils.logging.TelemetryEvent;
import t3.utils.logging.TelemetryListener;
import t3.utils.logging.TelemetryReporter;

/**
 * Collects the usage events that the telemetry reporter sends out and posts them to the telemetry
 * server in batches, once a minute and at shutdown; only with the user's consent to telemetry.
 */
public enum UsageStats implements TelemetryListener {
	INSTANCE;

	static final long FLUSH_SECONDS = 60;

	private final List<Document> pending = new ArrayList<>();
	private ScheduledExecutorService executor;

	public synchronized void initialize() {
		// A second call, or one made without consent, does nothing; consent given later needs
		// another call.
		if (executor != null || !TelemetryClient.isEnabled()) return;
		TelemetryReporter.INSTANCE.addListener(this);
		executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "UsageStats");
			// Daemon, so the timer does not keep the program alive.
			t.setDaemon(true);
			return t;
		});
		executor.scheduleAtFixedRate(this::flush, FLUSH_SECONDS, FLUSH_SECONDS, TimeUnit.SECONDS);
		PermissionChecker.addShutdownTask(this::flush);
	}

	@Override
	public void receive(TelemetryEvent event, Document params) {
		Document entry = new Document("event", event.name()).append("time", System.currentTimeMillis());
		if (params != null) entry.append("params", params);
		synchronized (pending) {
			pending.add(entry);
		}
	}

	private void flush() {
		List<Document> batch;
		synchronized (pending) {
			// Nothing is sent when no event arrived.
			if (pending.isEmpty()) return;
			batch = new ArrayList<>(pending);
			pending.clear();
		}
		// Sent outside the lock so receive is not held up; the outcome is not checked, so a failed
		// batch is lost.
		TelemetryClient.send("events", new Document("events", batch));
	}
}
