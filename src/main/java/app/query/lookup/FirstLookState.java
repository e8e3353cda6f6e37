/*
 * Holds the first-look lifecycle for one collection as an immutable snapshot in an
 * AtomicReference, changed only by compare-and-set. A caller of awaitResult either starts an
 * attempt and gets its handle, joins the pending attempt, or receives NONE once sampling is done
 * or has failed. A failed state is retried in the background after retryDelay. The job reports
 * back through the mark methods, which apply only to the attempt that is still pending.
 */
package app.query.lookup;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.pmw.tinylog.Logger;

import app.query.masking.FirstLookHandle;

final class FirstLookState {

    private final LongSupplier clock;
    private final Executor executor;
    private final LookupLimits limits;
    private final FirstLookStats stats;
    /**
     * Starts with no attempt, no failure time and no deadline.
     */
    private final AtomicReference<FirstLookSnapshot> state = new AtomicReference<>(
            new FirstLookSnapshot(LookupState.NOT_STARTED, null, 0L, null)
    );

    FirstLookState(Executor executor, LongSupplier clock,
                   LookupLimits limits, FirstLookStats stats) {
        this.executor = Objects.requireNonNull(executor, "executor");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.stats = Objects.requireNonNull(stats, "stats");
    }

    FirstLookHandle awaitResult(Supplier sampler) {
        Optional<FirstLookHandle> result = Optional.empty();
        // An empty result means a compare-and-set lost a race, so the state is read again until a
        // handle comes back.
        while (result.isEmpty()) {
            result = nextResult(state.get(), sampler);
        }
        return result.get();
    }

    LookupState getStatus() {
        return state.get().status();
    }

    long now() {
        return clock.getAsLong();
    }

    boolean markDone(FirstLookAttempt attempt) {
        return transition(attempt, LookupState.DONE, 0L);
    }

    boolean markFailed(FirstLookAttempt attempt) {
        long failedAt = clock.getAsLong();
        return transition(attempt, LookupState.FAILED, failedAt);
    }

    boolean markNotStarted(FirstLookAttempt attempt) {
        return transition(attempt, LookupState.NOT_STARTED, 0L);
    }

    private Optional<FirstLookHandle> nextResult(FirstLookSnapshot current,
                                                 Supplier sampler) {
        return switch (current.status()) {
            // Only this case hands back a fresh attempt for the caller to wait on.
            case NOT_STARTED -> startAttempt(current, sampler).map(FirstLookHandle.class::cast);
            case PENDING -> Optional.of(current.attempt());
            case DONE -> Optional.of(FirstLookHandle.NONE);
            // a retry after a failure runs in the background; callers do not wait for it
            case FAILED -> isExpired(current)
                    ? startAttempt(current, sampler).map(ignored -> FirstLookHandle.NONE)
                    : Optional.of(FirstLookHandle.NONE);
        };
    }

    private boolean isExpired(FirstLookSnapshot current) {
        // Example: after a failure at t = 100 with retryDelay 50, a retry may start from t = 150.
        return clock.getAsLong() - current.failedAt() >= limits.retryDelay();
    }

    private Optional<FirstLookAttempt> startAttempt(FirstLookSnapshot current,
                                                    Supplier sampler) {
        // An earlier deadline is kept, so restarts after a stop or failure never extend the wait
        // beyond firstLookTimeout from the first start. Example: with a 5 s timeout and a first
        // start at 10 s, the deadline is 15 s; a restart at 13 s still uses 15 s.
        long deadline = current.deadline() == null
                ? clock.getAsLong() + limits.firstLookTimeout()
                : current.deadline();
        FirstLookAttempt attempt = new FirstLookAttempt(
                deadline,
                clock,
                limits.pollInterval()
        );
        FirstLookSnapshot next = new FirstLookSnapshot(
                LookupState.PENDING,
                attempt,
                0L,
                deadline
        );
        // Only one racing caller wins; the loser gets empty and re-reads the state.
        if (!state.compareAndSet(current, next)) {
            return Optional.empty();
        }
        // The job is launched only after the snapshot is published, so its mark calls find this
        // attempt PENDING.
        launch(attempt, sampler);
        return Optional.of(attempt);
    }

    private void launch(FirstLookAttempt attempt, Supplier sampler) {
        stats.recordStart();
        try {
            // sampler.get() runs inside the try, so a failure while creating the sampler is
            // reported like a rejected execution.
            executor.execute(new FirstLookJob(this, attempt, (Sampler) sampler.get(), stats));
        } catch (RuntimeException | LinkageError ex) {
            reportLaunchFailure(attempt, ex);
        } catch (Error ex) {
            // The failure is recorded before the Error is rethrown.
            reportLaunchFailure(attempt, ex);
            throw ex;
        }
    }

    private void reportLaunchFailure(FirstLookAttempt attempt, Throwable ex) {
        try {
            if (markFailed(attempt)) {
                stats.recordFailure();
                logLaunchFailure(ex);
            }
        } finally {
            // Ending the attempt releases waiters at once instead of at the deadline.
            attempt.end();
        }
    }

    private void logLaunchFailure(Throwable ex) {
        String message = "PII first look could not be started: {}";
        if (stats.claimWarning()) {
            Logger.warn(message, ex.getClass().getName());
        } else {
            Logger.debug(message, ex.getClass().getName());
        }
    }

    private boolean transition(FirstLookAttempt attempt, LookupState next, long failedAt) {
        FirstLookSnapshot current = state.get();
        // Loops only while this attempt is still pending, re-reading after a lost compare-and-set.
        // It returns false if another attempt replaced this one or this one has already left
        // PENDING, so each attempt is counted once.
        while (current.attempt() == attempt
                && current.status() == LookupState.PENDING) {
            FirstLookSnapshot replacement = new FirstLookSnapshot(
                    next,
                    attempt,
                    failedAt,
                    current.deadline()
            );
            if (state.compareAndSet(current, replacement)) {
                return true;
            }
            current = state.get();
        }
        return false;
    }

    @Override
    public String toString() {
        return "FirstLookState[" + state.get().status() + "]";
    }
}
