package t3.mcp.logcollector;

import java.time.Duration;
import java.util.function.LongSupplier;

/** A wall-clock budget for reading log files. */
final class Deadline {

	/** The default time allowed for a search. */
	static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(10);

	/** The configured timeout. */
	private final Duration timeout;
	private final long timeoutNanos;
	private final LongSupplier clock;
	/** The monotonic-clock reading at construction, used as the budget start. */
	private final long startNanos;

	/** Creates a deadline starting now. */
	Deadline(Duration timeout) {
		this(timeout, System::nanoTime);
	}

	/** Creates a deadline measured with the given nanosecond clock. */
	Deadline(Duration timeout, LongSupplier clock) {
		this.timeout = timeout;
		this.timeoutNanos = timeout.toNanos();
		this.clock = clock;
		startNanos = clock.getAsLong();
	}

	/** Whether the time budget has run out. */
	boolean isExpired() {
		// Comparing the difference rather than absolute readings tolerates nanoTime wraparound. A
		// zero timeout expires at once.
		return clock.getAsLong() - startNanos >= timeoutNanos;
	}

	/** The original time budget. */
	Duration getTimeout() {
		return timeout;
	}
}
