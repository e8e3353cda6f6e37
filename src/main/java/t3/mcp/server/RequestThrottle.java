package t3.mcp.server;

import java.time.Duration;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongSupplier;

/**
 * Lock-free limiter that permits at most one call per interval and counts
 * the calls suppressed in between.
 */
final class RequestThrottle {

    private final long intervalNanos;
    private final LongSupplier clock;
    private final AtomicLong nextAllowed;
    private final AtomicLong suppressedCount = new AtomicLong();

    RequestThrottle(Duration interval, LongSupplier clock) {
        this.intervalNanos = interval.toNanos();
        this.clock = clock;
        // Starts at construction time, so the first call is permitted immediately.
        this.nextAllowed = new AtomicLong(clock.getAsLong());
    }

    /**
     * If the interval has elapsed, returns the number of calls suppressed
     * since the last permitted one and resets that count. Otherwise counts
     * this call as suppressed and returns {@code empty}.
     */
    OptionalLong tryAcquireSuppressedCount() {
        long now = clock.getAsLong();
        long next = nextAllowed.get();
        // Compared by subtraction so System.nanoTime wraparound still orders correctly. The CAS
        // lets only one concurrent caller win an interval, and the losers count as suppressed.
        // With 60s: calls at 0s, 10s and 30s give 0, empty, empty; a call at 61s gives 2.
        if ((now - next) >= 0 && nextAllowed.compareAndSet(next, now + intervalNanos)) {
            return OptionalLong.of(suppressedCount.getAndSet(0L));
        }

        suppressedCount.incrementAndGet();
        return OptionalLong.empty();
    }
}
