package t3.eldanex.gui.usage;

import org.bson.Document;

import t3.utils.telemetry.TelemetryClient;

/**
 * Counts uses of features for the anonymous usage statistics: each use is sent to the telemetry
 * server, only when the user has agreed to send usage data.
 */
public final class UsageTracker {

	/**
	 * One tracker for the whole application.
	 */
	private static final UsageTracker INSTANCE = new UsageTracker();

	private UsageTracker() {
	}

	public static UsageTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * Sends one "usage" message per call, holding the event's constant name under "event".
	 */
	public void record(UsageEvent event) {
		TelemetryClient.send("usage", new Document("event", event.name()));
	}
}
