package app.support.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * OS commands run only from an absolute, local program path (an .exe or .com one on Windows), are
 * killed with what they started when their time is up, and keep only a bounded part of their
 * output.
 */
class DefaultCommandRunnerTest {

	private final DefaultCommandRunner runner = new DefaultCommandRunner();

	@Test
	void onlyAbsoluteLocalProgramsAreRun() {
		// uname is not absolute, so it is refused without running: FAILED and no exit code.
		OsCommandResult relative = runner.run(List.of("uname", "-a"), Duration.ofSeconds(5));

		assertEquals(OsCommandResult.Outcome.FAILED, relative.getOutcome());
		assertFalse(relative.getExitCode().isPresent());
		assertTrue(relative.describe().endsWith(CommandValidator.NOT_ABSOLUTE_MESSAGE), relative.describe());
		// A \\server\share path counts as a network path, .bat is not accepted, and the extension
		// check ignores case, as cmd.EXE passes.
		assertEquals(Optional.of(CommandValidator.NETWORK_PATH_MESSAGE),
				CommandValidator.validateFor(List.of("\\\\server\\share\\tool.exe"), OperatingSystem.WINDOWS));
		assertEquals(Optional.of(CommandValidator.NON_EXECUTABLE_MESSAGE),
				CommandValidator.validateFor(List.of("C:\\Windows\\System32\\tool.bat"), OperatingSystem.WINDOWS));
		assertEquals(Optional.empty(),
				CommandValidator.validateFor(List.of("C:\\Windows\\System32\\cmd.EXE"), OperatingSystem.WINDOWS));
	}

	@Test
	void aCommandPastItsTimeIsKilledWithWhatItStarted() {
		long start = System.nanoTime();
		// The shell starts a 30 s sleep in the background and waits on it; the limit is 300 ms.
		OsCommandResult result = runner.run(List.of("/bin/sh", "-c", "echo started; sleep 30 & wait"),
				Duration.ofMillis(300));
		Duration took = Duration.ofNanos(System.nanoTime() - start);

		assertEquals(OsCommandResult.Outcome.TIMED_OUT, result.getOutcome());
		assertFalse(result.getExitCode().isPresent());
		// Output written before the kill is kept.
		assertEquals("started\n", result.getOutput());
		// The sleep inherited the output pipe: had it lived on, the reader would have waited for it.
		assertTrue(took.compareTo(Duration.ofSeconds(5)) < 0, took.toString());
	}

	@Test
	void outputPastTheLimitIsDropped() {
		// 100000 bytes are written and 1000 kept: "x\n" 500 times; head exits 0, so the run
		// succeeds.
		OsCommandResult result = runner.run(List.of("/bin/sh", "-c", "yes x | head -c 100000"),
				Duration.ofSeconds(10), 1_000);

		assertTrue(result.isSuccess(), result.describe());
		assertEquals("x\n".repeat(500), result.getOutput());
		assertTrue(result.isTruncated());
	}
}
