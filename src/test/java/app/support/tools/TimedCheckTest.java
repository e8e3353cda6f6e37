package app.support.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * A check runs within its own time and the budget: an ordinary timeout leaves later checks
 * runnable, a timeout cut to the rest of the budget refuses every later check, and a check that
 * throws is reported by the exception's class only.
 */
class TimedCheckTest {

	private static final ComputerChecks.Check CHECK = ComputerChecks.Check.PROXY;

	@Test
	void aSlowCheckTimesOutAndTheNextOneStillRuns() {
		TimedCheck timed = new TimedCheck(Duration.ofMillis(200), new Deadline(Duration.ofMinutes(1)));

		CheckResult slow = timed.run(CHECK, sleeping(10_000));
		CheckResult next = timed.run(CHECK, TimedCheckTest::ok);

		assertEquals(CheckStatus.NOT_AVAILABLE, slow.getStatus());
		assertEquals("timed out after 200 ms", slow.getSummary());
		assertEquals(CheckStatus.OK, next.getStatus());
	}

	@Test
	void aTimeoutAtTheEndOfTheBudgetRefusesTheLaterChecks() {
		TimedCheck timed = new TimedCheck(Duration.ofSeconds(10), new Deadline(Duration.ofMillis(300)));
		AtomicBoolean ran = new AtomicBoolean();

		CheckResult slow = timed.run(CHECK, sleeping(10_000));
		CheckResult later = timed.run(CHECK, () -> {
			ran.set(true);
			return ok();
		});

		assertEquals(TimedCheck.TIME_LIMIT_REASON, slow.getSummary());
		assertEquals(TimedCheck.TIME_LIMIT_REASON, later.getSummary());
		assertTrue(!ran.get(), "a check after the spent budget is not started");
		assertTrue(slow.getDuration().compareTo(Duration.ofSeconds(5)) < 0, slow.getDuration().toString());
	}

	@Test
	void aFailingCheckIsReportedByItsExceptionClassOnly() {
		TimedCheck timed = new TimedCheck(Duration.ofSeconds(5), null);

		CheckResult failed = timed.run(CHECK, () -> {
			throw new IllegalStateException("secret host name");
		});

		assertEquals(CheckStatus.NOT_AVAILABLE, failed.getStatus());
		assertEquals("the check failed: IllegalStateException", failed.getSummary());
	}

	private static Supplier<CheckResult> sleeping(long millis) {
		return () -> {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return ok();
		};
	}

	private static CheckResult ok() {
		return CheckResult.of(CHECK, CheckStatus.OK, "fine", Map.of(), List.of());
	}
}
