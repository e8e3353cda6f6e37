package t3.utils.telemetry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.AppPaths;
import t3.utils.logging.TelemetryEvent;
import t3.utils.logging.TelemetryListener;
import t3.utils.logging.TelemetryReporter;

/**
 * Writes every usage event to {@value #FILE_NAME} in the settings folder, one JSON line each, so
 * that development builds can see what telemetry would send.
 */
public enum FileTelemetry implements TelemetryListener {
	INSTANCE;

	static final String FILE_NAME = "telemetry.log";

	private Path file;

	public synchronized void initialize() {
		// A second call does nothing, so the listener is registered only once.
		if (file != null) return;
		file = AppPaths.resolve(FILE_NAME);
		// The path is set before the listener is added, so every event delivered through this
		// registration has a file.
		TelemetryReporter.INSTANCE.addListener(this);
	}

	@Override
	public synchronized void receive(TelemetryEvent event, Document params) {
		// The time is in epoch milliseconds. params is left out when null.
		Document line = new Document("time", System.currentTimeMillis()).append("event", event.name());
		if (params != null) line.append("params", params);
		try {
			// Creates the file if it is missing and appends. The method is synchronized, so
			// concurrent events write whole lines.
			Files.writeString(file, line.toJson() + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			// A failed write is logged and the event is lost. The reporter sees no exception.
			Logger.warn(e, "Cannot write to {}", file);
		}
	}
}
