/*
 * Scans a batch of samples into a RememberedNode under a timeout and a cancellation check. status
 * defaults to READY, so implementations without a readiness check may omit it.
 */
package app.query.lookup;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.query.masking.MaskingCancelledException;
import app.query.remembered.RememberedNode;
import app.scan.engine.ScanException;
import app.scan.engine.ScannerState;

@FunctionalInterface
public interface SampleScanner {
    RememberedNode fetch(List samples,
                                        java.time.Duration timeout,
                                        BooleanSupplier cancelled)
            throws ScanException, MaskingCancelledException;

    default ScannerState status(java.time.Duration timeout,
                                BooleanSupplier cancelled)
            throws MaskingCancelledException {
        return ScannerState.READY;
    }
}
