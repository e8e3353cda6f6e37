package t3.utils.crash;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import app.utils.PathUtils;
import t3.common.error.handler.CrashHandler;
import t3.utils.telemetry.TelemetryClient;

/**
 * Sends the crash report of the last run, if it ended in a crash, to the telemetry server (with
 * the user's consent to telemetry). The report stays where it is for the crash notice at startup.
 */
public enum CrashReporter {
	INSTANCE;

	public void initialize() {
		Path report = PathUtils.logDirectory().resolve(CrashHandler.CRASH_FILE_NAME);
		// Nothing is sent without consent to telemetry or without a report file.
		if (!TelemetryClient.isEnabled() || !Files.isRegularFile(report)) return;
		try {
			// The whole file goes as one "report" field to "crashes".
			TelemetryClient.send("crashes", new Document("report", Files.readString(report, StandardCharsets.UTF_8)));
		} catch (IOException e) {
			// A read failure is only logged, so startup goes on.
			Logger.warn(e, "Cannot read the crash report");
		}
	}
}
