package app.utils.connman;

import java.time.ZonedDateTime;
import java.util.Date;

import org.bson.Document;

import t3.utils.telemetry.TelemetryClient;

/**
 * Usage events of the connection screens for the telemetry server (sent only when telemetry is on).
 */
final class LinkHelper {

	private LinkHelper() {
	}

	/** One action on a screen: e.g. ("Connection Manager", folder name, "New Folder", confirmed). */
	static void track(ZonedDateTime time, String screen, String item, String action, boolean confirmed) {
		// When telemetry is off, nothing is built or sent.
		if (TelemetryClient.isEnabled()) {
			// The time is stored as a Date, which keeps the instant and drops the zone.
			TelemetryClient.send("/events", new Document("time", Date.from(time.toInstant())).append("screen", screen)
					.append("item", item).append("action", action).append("confirmed", confirmed));
		}
	}
}
