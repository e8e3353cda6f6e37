package t3.eldanex.mongodb.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.utils.PathUtils;
import t3.common.diagnostics.crash.CrashFileManager;
import t3.common.error.handler.CrashHandler;

/**
 * A crash on the UI thread leaves a report that the next start finds once (and then shows the
 * crash notice), moved aside where the log collectors still find it.
 */
class CrashNoticeTest {

	@TempDir
	static Path home;
	private static String realHome;

	@BeforeAll
	static void freshInstallation() {
		// The real home is kept so later tests in the same JVM get it back.
		realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.toString());
	}

	@AfterAll
	static void restoreHome() {
		System.setProperty("user.home", realHome);
	}

	@Test
	void aCrashIsReportedAtTheNextStartOnce() throws Exception {
		// On a fresh home there is no report, so nothing is removed and no notice is due.
		assertFalse(CrashFileManager.getInstance().removeCrashFile(), "no crash, no notice");

		// Handled the way an uncaught UI-thread exception is, which writes the report into the log
		// directory.
		CrashHandler.getInstance().handleCaughtException(new IllegalStateException("boom"));
		Path report = PathUtils.logDirectory().resolve(CrashHandler.CRASH_FILE_NAME);
		List<String> lines = Files.readAllLines(report);
		// The date line has the form the log collector parses (Date.toString), right after the title.
		assertTrue(lines.get(1).matches("\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}"), lines.get(1));
		assertTrue(lines.stream().anyMatch(l -> l.contains("IllegalStateException: boom")));

		// The first call finds the report and moves it to the last-crash name, so the second finds
		// nothing.
		assertTrue(CrashFileManager.getInstance().removeCrashFile(), "the next start tells of the crash");
		assertFalse(CrashFileManager.getInstance().removeCrashFile(), "and only once");
		assertTrue(Files.isRegularFile(PathUtils.logDirectory().resolve(CrashFileManager.LAST_CRASH_FILE_NAME)));
	}
}
