/*
 * A waitable handle for one sampling attempt. Callers block in awaitFirstLook until end is called
 * or the fixed deadline passes, whichever comes first, and a cancellation check runs between
 * waits.
 */
package app.query.lookup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import app.query.masking.FirstLookHandle;
import app.query.masking.MaskingCancelledException;

final class FirstLookAttempt implements FirstLookHandle {

    private final LongSupplier clock;
    private final long deadline;
    private final long maxWait;
    /**
     * Counted down by end; later calls change nothing.
     */
    private final CountDownLatch ended = new CountDownLatch(1);

    FirstLookAttempt(long deadline, LongSupplier clock, long maxWait) {
        this.deadline = deadline;
        this.clock = clock;
        this.maxWait = maxWait;
    }

    @Override
    public void awaitFirstLook(BooleanSupplier cancelled) throws MaskingCancelledException {
        try {
            long remaining = remainingNanos();
            // Waits in slices of at most maxWait so cancellation is checked at least that often.
            // Example: with 700 ms left and a 200 ms poll interval, it waits 200, 200, 200 and
            // then 100 ms. A normal return does not tell whether the attempt ended or the deadline
            // passed.
            while (remaining > 0 && ended.getCount() > 0) {
                if (cancelled.getAsBoolean()) {
                    throw new MaskingCancelledException();
                }
                ended.await(Math.min(remaining, maxWait), TimeUnit.NANOSECONDS);
                remaining = remainingNanos();
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before the cancellation is reported.
            Thread.currentThread().interrupt();
            throw new MaskingCancelledException();
        }
    }

    long getDeadline() {
        return deadline;
    }

    void end() {
        ended.countDown();
    }

    private long remainingNanos() {
        return deadline - clock.getAsLong();
    }

    @Override
    public String toString() {
        return "FirstLookAttempt[ended=" + (ended.getCount() == 0) + "]";
    }
}
