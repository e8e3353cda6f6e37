/*
 * Holds the scanner, value limits, chunk limits and scan wait for one page scan. scan builds a
 * fresh ScanBatcher on each call and passes this plan to it, so the fields are shared and are
 * never changed after construction.
 */
package pii.page;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import app.query.masking.MaskingCancelledException;
import app.scan.engine.ScanException;
import app.scan.engine.Scanner;
import t3.utils.document.DocumentAttribute;

/** Settings for one PII scan of a page. */
final class ScanPlan {
    /**
     * The fields are package-visible, so the batcher that receives this plan can read them.
     */
    final Scanner gateway;
    final ScanSettings valueLimits;
    final ChunkLimits chunkLimits;
    final Duration scanWait;

    /** Rejects missing settings and a negative scan wait. */
    ScanPlan(Scanner gateway, ScanSettings valueLimits, ChunkLimits chunkLimits, Duration scanWait) {
        this.gateway = Objects.requireNonNull(gateway, "gateway");
        this.valueLimits = Objects.requireNonNull(valueLimits, "valueLimits");
        this.chunkLimits = Objects.requireNonNull(chunkLimits, "chunkLimits");
        // A zero wait is accepted; only a negative one is rejected.
        if (Objects.requireNonNull(scanWait, "scanWait").isNegative()) {
            throw new IllegalArgumentException("scanWait must not be negative");
        }
        this.scanWait = scanWait;
    }

    /** Scans the page with a new batcher that honours cancel. */
    ScanPage scan(List<? extends DocumentAttribute> page, BooleanSupplier cancelRequested)
            throws ScanException, MaskingCancelledException {
        // Both arguments are checked before the batcher is built.
        Objects.requireNonNull(page, "page");
        Objects.requireNonNull(cancelRequested, "cancelRequested");
        return new ScanBatcher(this, cancelRequested).scanAll(page);
    }
}
