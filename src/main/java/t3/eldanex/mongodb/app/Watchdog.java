package t3.eldanex.mongodb.app;

import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.utils.BackgroundTask;

/*
 * Implements a watchdog timer that runs the given task 
 * after the given delay.  start() may be called at most once,
 * after which any later calls have no effect.
 */
final class Watchdog {
	Watchdog(long timeoutMillis, Runnable onTimeout) {
		// A zero or negative delay is rejected here, so the loop below always waits at least once.
		if (timeoutMillis <= 0) {
			throw new IllegalArgumentException("timeoutMillis must be positive");
		}
		this.timeoutMillis = timeoutMillis;
		this.onTimeout = Objects.requireNonNull(onTimeout, "onTimeout");
	}

	void start() {
		// compareAndSet lets exactly one caller start the thread, even across threads.
		if (!started.compareAndSet(false, true)) {
			return;
		}
		new BackgroundTask(this::awaitAndFire, "shutdown-watchdog").start();
	}

	private void awaitAndFire() {
		// nanoTime is monotonic, so changes to the wall clock do not shift the deadline.
		long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
		long remaining = deadline - System.nanoTime();
		// Sleep may end early or be interrupted. Interrupts are ignored and the remaining time is
		// recomputed, so the task never fires before the full delay.
		while (remaining > 0) {
			try {
				// Thread.sleep only has millisecond resolution, so convert
				// to nanoseconds for remaining part of the sleep period.
				long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
				// For example, 1,500,000 ns remaining gives sleep(1, 500000).
				Thread.sleep(millis, (int) (remaining - TimeUnit.MILLISECONDS.toNanos(millis)));
			} catch (InterruptedException e) {
				// Ignore
			}
			remaining = deadline - System.nanoTime();
		}
		onTimeout.run();
	}

	private final long timeoutMillis;
	private final Runnable onTimeout;
	private final AtomicBoolean started = new AtomicBoolean(false);
}
