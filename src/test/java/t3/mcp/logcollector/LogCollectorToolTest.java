/*
 * Writes a log file into the folder that PathUtils.logDirectory() returns before each test, and
 * deletes that file after it. Each test then runs LogCollectorTool with parameters built from a
 * map of strings and checks the text it reports. The file holds three ERROR entries that differ
 * only in their query and line numbers, and then one INFO entry stamped ten seconds later.
 */
package t3.mcp.logcollector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.utils.PathUtils;

/**
 * The log-collector tool reads the program's log files in the settings folder: repeated errors
 * fold into one group, levels below the asked one are left out, and bad arguments are refused
 * with a hint.
 */
class LogCollectorToolTest {

	/**
	 * Gives second-precision stamps with a numeric offset, such as +0000 for UTC, at the head of
	 * each entry.
	 */
	private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");

	private Path logDir;

	@BeforeEach
	void writeLogs() throws Exception {
		// createDirectories does nothing when the folder already exists, so tests can run one
		// after another.
		logDir = PathUtils.logDirectory();
		Files.createDirectories(logDir);
		// Stamps start five minutes before now in UTC and step by whole seconds, so each entry has
		// its own recent time.
		OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(5);
		StringBuilder log = new StringBuilder();
		// Each pass writes a header, an ERROR line with query 40, 41 or 42, and a stack line at
		// Query.java:10, 11 or 12; only these numbers vary between the three.
		for (int i = 0; i < 3; i++) {
			log.append(now.plusSeconds(i).format(STAMP)).append(" [main] t3.Query.run()\n")
					.append("ERROR: Query ").append(40 + i).append(" failed on orders\n")
					.append("\tat t3.Query.run(Query.java:").append(10 + i).append(")\n");
		}
		log.append(now.plusSeconds(10).format(STAMP)).append(" [main] t3.Cache.fill()\n")
				.append("INFO: cache filled with 12 entries\n");
		Files.writeString(logDir.resolve("log.txt"), log.toString());
	}

	@AfterEach
	void removeLogs() throws Exception {
		// Only log.txt is removed; the folder itself stays.
		Files.deleteIfExists(logDir.resolve("log.txt"));
	}

	@Test
	void foldsRepeatedErrorsAndKeepsLevel() throws Exception {
		// The INFO line does not mention orders, so it is absent here whether the level or the
		// query drops it.
		String report = new LogCollectorTool().execute(LogCollectorParams.fromMap(Map.of("query", "orders")));

		assertTrue(report.contains("seen 3 times"), report);
		assertTrue(report.contains("failed on orders"), report);
		assertFalse(report.contains("cache filled"), report);

		String info = new LogCollectorTool().execute(LogCollectorParams.fromMap(Map.of("level", "info", "query", "cache")));
		assertTrue(info.contains("cache filled with 12 entries"), info);
	}

	@Test
	void refusesLimitOutOfRange() {
		// Both fromMap and execute run inside the lambda, so the refusal passes the test whichever
		// of them throws it.
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
				() -> new LogCollectorTool().execute(LogCollectorParams.fromMap(Map.of("limit", "500"))));
		assertTrue(error.getMessage().contains("1 to 200"), error.getMessage());
	}
}
