/*
 * Runs one sample on the executor and records the outcome in the shared FirstLookState and
 * FirstLookStats. Success marks DONE; a FirstLookException returns the state to NOT_STARTED so the
 * next caller starts again; other throwables mark FAILED. Each mark applies only while this
 * attempt is still the pending one, so stats and logs change once per attempt. The finally block
 * ends the attempt whatever the outcome, which releases waiters.
 */
package app.query.lookup;

import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

import app.scan.engine.ScannerErrorCode;

final class FirstLookJob implements Runnable {

    private final FirstLookState state;
    private final FirstLookAttempt attempt;
    private final Sampler sampler;
    private final FirstLookStats stats;

    FirstLookJob(FirstLookState state, FirstLookAttempt attempt,
                 Sampler sampler, FirstLookStats stats) {
        this.state = state;
        this.attempt = attempt;
        this.sampler = sampler;
        this.stats = stats;
    }

    public void run() {
        // Declared before the try so the catch blocks can measure elapsed time.
        long startedAt = 0L;
        try {
            startedAt = state.now();
            sampler.sample();
            if (state.markDone(attempt)) {
                stats.recordFinish();
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(state.now() - startedAt);
                Logger.debug(
                        "PII first look finished: millis={}",
                        elapsedMillis
                );
            }
        } catch (FirstLookException ex) {
            if (state.markNotStarted(attempt)) {
                stats.recordStop();
                Logger.debug(
                        "PII first look stopped: {} millis={}",
                        ex.getReason().name(),
                        elapsedMillis(startedAt)
                );
            }
        } catch (RuntimeException | LinkageError ex) {
            logFailure(ex, startedAt);
        } catch (Error ex) {
            logError(ex);
        } finally {
            attempt.end();
        }
    }

    private void logError(Error ex) {
        if (state.markFailed(attempt)) {
            stats.recordFailure();
        }
        Logger.error(
                "PII first look failed with an error: {}",
                ex.getClass().getName()
        );
    }

    private void logFailure(Throwable ex, long startedAt) {
        if (!state.markFailed(attempt)) {
            return;
        }
        stats.recordFailure();
        String message =
                "PII first look failed: {} after {} ms";
        // && short-circuits, so scanner BUSY and NOT_READY rejections go to debug without using up
        // the warning. Only the first other failure among jobs sharing these stats logs at warn.
        if (!isRejectedBusy(ex) && stats.claimWarning()) {
            Logger.warn(
                    message,
                    describe(ex),
                    elapsedMillis(startedAt)
            );
        } else {
            Logger.debug(
                    message,
                    describe(ex),
                    elapsedMillis(startedAt)
            );
        }
    }

    /**
     * Matches on the detail string, which scanRejected sets to the ScannerErrorCode name.
     */
    private static boolean isRejectedBusy(Throwable ex) {
        if (!(ex instanceof SampleException)) {
            return false;
        }
        SampleException sample = (SampleException) ex;
        return sample.getCode() == ErrorCode.SCAN_REJECTED
                && (ScannerErrorCode.BUSY.name().equals(sample.getDetail())
                || ScannerErrorCode.NOT_READY.name().equals(sample.getDetail()));
    }

    /**
     * For a SampleException the message is the code plus an optional detail, for example
     * "SCAN_REJECTED: BUSY".
     */
    private static String describe(Throwable ex) {
        if (ex instanceof SampleException) {
            SampleException sample = (SampleException) ex;
            return sample.getClass().getName() + " " + sample.getMessage();
        }
        return ex.getClass().getName();
    }

    private long elapsedMillis(long startedAt) {
        return TimeUnit.NANOSECONDS.toMillis(state.now() - startedAt);
    }

    @Override
    public String toString() {
        return "FirstLookJob";
    }
}
