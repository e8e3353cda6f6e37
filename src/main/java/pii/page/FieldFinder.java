package pii.page;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import app.query.masking.MaskingCancelledException;
import app.query.remembered.RememberedNode;
import app.query.remembered.ScanOptions;
import app.scan.engine.ScanException;
import app.scan.engine.Scanner;
import app.scan.engine.ScannerState;
import app.scan.engine.Scanners;
import t3.utils.document.DocumentAttribute;

/** Waits for the scanner to load and runs bounded key scans around the PII page/masker API. */
public final class FieldFinder {
    private static final Duration POLL_INTERVAL = Duration.ofMillis(50);
    private final Scanner gateway;
    private final LongSupplier clock;
    private final Sleeper sleeper;

    /** Uses the default scanner and the system clock. */
    public FieldFinder() {
        this(Scanners.defaultScanner());
    }

    /** Uses the given scanner with the system clock and thread sleep. */
    FieldFinder(Scanner gateway) {
        // nanoTime is used for the deadline. Sleep uses whole milliseconds, which is enough for
        // the 50 ms interval.
        this(gateway, System::nanoTime, duration -> Thread.sleep(duration.toMillis()));
    }

    /** Accepts clock and sleeper overrides for the bounded poll loop. */
    FieldFinder(Scanner gateway, LongSupplier clock, Sleeper sleeper) {
        this.gateway = Objects.requireNonNull(gateway, "gateway");
        this.clock = Objects.requireNonNull(clock, "clock");
        this.sleeper = Objects.requireNonNull(sleeper, "sleeper");
    }

    /**
     * Starts loading the scanner and waits until it leaves the loading states, {@code budget}
     * runs out, or cancel is requested.
     *
     * <p>Cancel is checked before the first sleep, so a cancelled request returns the first
     * state at once.
     */
    public ScannerState find(Duration budget, BooleanSupplier cancelRequested)
            throws MaskingCancelledException {
        // Loading starts before the first state read, so that read can already show LOADING.
        gateway.preload();
        // With a zero budget the loop never runs and the first state is returned.
        long deadline = clock.getAsLong() + budget.toNanos();
        ScannerState state = gateway.state();
        try {
            while (shouldKeepPolling(state, cancelRequested, deadline)) {
                sleeper.sleep(POLL_INTERVAL);
                // The state read after the final sleep is returned even if the deadline passed
                // meanwhile.
                state = gateway.state();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored for callers, and the interrupt is reported as a
            // cancel.
            Thread.currentThread().interrupt();
            throw new MaskingCancelledException();
        }
        return state;
    }

    /** Polls only while loading, before the budget deadline, and before cancel. */
    private boolean shouldKeepPolling(
            ScannerState state,
            BooleanSupplier cancelRequested,
            long deadline) {
        // A state that is no longer loading ends the loop before the clock or cancel is consulted.
        return isLoading(state)
                && clock.getAsLong() < deadline
                && !cancelRequested.getAsBoolean();
    }

    /** True while the scanner is not loaded yet or still loading. */
    private static boolean isLoading(ScannerState state) {
        return state == ScannerState.NOT_LOADED || state == ScannerState.LOADING;
    }

    /** Scans the page and builds its remembered-field tree. */
    public RememberedNode findFields(
            List<? extends DocumentAttribute> page,
            ScanOptions options,
            Duration scanWait,
            BooleanSupplier cancelRequested) throws ScanException, MaskingCancelledException {
        // Default limits are always used here. ScanPlan throws IllegalArgumentException for a
        // negative scanWait.
        ScanPage scanned = new ScanPlan(gateway, ScanSettings.DEFAULT, ChunkLimits.DEFAULT, scanWait)
                .scan(page, cancelRequested);
        return VerdictTrees.buildTree(scanned.getRoot(), options);
    }

    @Override
    public String toString() {
        return "FieldFinder";
    }
}
