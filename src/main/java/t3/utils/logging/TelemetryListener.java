package t3.utils.logging;

import org.bson.Document;

/**
 * Receives every usage event {@link TelemetryReporter} reports, with its parameters (null when the
 * event has none).
 */
public interface TelemetryListener {

	/**
	 * params may be null, so implementations check it before use.
	 */
	void receive(TelemetryEvent event, Document params);
}
