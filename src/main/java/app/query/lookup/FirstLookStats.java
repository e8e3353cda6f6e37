/*
 * Counters shared by all collections of a registry, plus a one-time flag that lets only the first
 * claimant log at warn.
 */
package app.query.lookup;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

final class FirstLookStats {

    private final AtomicInteger started = new AtomicInteger();
    private final AtomicInteger finished = new AtomicInteger();
    private final AtomicInteger failed = new AtomicInteger();
    private final AtomicInteger stopped = new AtomicInteger();
    private final AtomicBoolean warned = new AtomicBoolean();

    void recordStart() {
        started.incrementAndGet();
    }

    void recordFinish() {
        finished.incrementAndGet();
    }

    void recordFailure() {
        failed.incrementAndGet();
    }

    void recordStop() {
        stopped.incrementAndGet();
    }

    boolean claimWarning() {
        return warned.compareAndSet(false, true);
    }

    StatsSnapshot snapshot() {
        // Counters are read separately and may briefly disagree, so in-flight is clamped at zero.
        // Example: started 5, finished 2, failed 1 and stopped 0 gives 2.
        int ended = finished.get() + failed.get() + stopped.get();
        return new StatsSnapshot(
                started.get(),
                finished.get(),
                failed.get(),
                stopped.get(),
                Math.max(0, started.get() - ended)
        );
    }

    @Override
    public String toString() {
        return snapshot().toString();
    }
}
