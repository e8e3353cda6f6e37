package t3.utils.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import app.utils.AppPaths;
import t3.utils.telemetry.FileTelemetry;

/**
 * The telemetry facade hands each usage event with its parameters to the registered sink, here the
 * sink that writes the events to the settings folder.
 */
class TelemetryReporterTest {

	@Test
	void usageEventsReachTheSink() throws Exception {
		// Sets up the sink that writes telemetry.log before any event is sent.
		FileTelemetry.INSTANCE.initialize();

		TelemetryReporter.INSTANCE.logAiHelperGlobalAskQuestion(2, 1);

		List<String> lines = Files.readAllLines(AppPaths.resolve("telemetry.log"));
		// Each line is one JSON event; only the last line is this one, since earlier events may
		// share the file.
		Document event = Document.parse(lines.get(lines.size() - 1));
		assertEquals(TelemetryEvent.AI_HELPER_GLOBAL_ASK_QUESTION.name(), event.getString("event"));
		Document params = event.get("params", Document.class);
		assertEquals(2, params.getInteger("tabCount"));
		assertEquals(1, params.getInteger("collectionCount"));
	}
}
