package app.query.lookup;

import java.util.concurrent.TimeUnit;

/**
 * Timing of first looks, in the registry's clock units (nanoseconds): how long callers wait for
 * the first attempt of a collection, how long after a failure a new attempt may start, and how
 * often a waiting caller checks whether it was cancelled.
 */
record LookupLimits(long firstLookTimeout, long retryDelay, long pollInterval) {

	/**
	 * Waits 10 s for the first attempt, retries 1 min after a failure, and checks for cancel every
	 * 100 ms.
	 */
	static final LookupLimits DEFAULT_LIMITS = new LookupLimits(TimeUnit.SECONDS.toNanos(10), TimeUnit.MINUTES.toNanos(1),
			TimeUnit.MILLISECONDS.toNanos(100));
}
