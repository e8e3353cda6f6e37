/*
 * Adapts a FieldFinder to SampleScanner. fetch passes the samples along with the ScanOptions given
 * at construction, and status asks the finder for its state. Both calls run under the caller's
 * timeout and cancellation check.
 */
package app.query.lookup;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.query.masking.MaskingCancelledException;
import app.query.remembered.RememberedNode;
import app.query.remembered.ScanOptions;
import app.scan.engine.ScanException;
import app.scan.engine.ScannerState;
import pii.page.FieldFinder;

final class ScannerSlices implements SampleScanner {

    private final FieldFinder scanner;
    /**
     * CollectionSampler.create supplies these from the RememberedFields policy.
     */
    private final ScanOptions slices;

    ScannerSlices(FieldFinder scanner, ScanOptions slices) {
        this.scanner = scanner;
        this.slices = slices;
    }

    public RememberedNode fetch(List samples,
                                                java.time.Duration timeout,
                                                BooleanSupplier cancelled)
            throws ScanException, MaskingCancelledException {
        return scanner.findFields(samples, slices, timeout, cancelled);
    }

    @Override
    public ScannerState status(java.time.Duration timeout,
                               BooleanSupplier cancelled)
            throws MaskingCancelledException {
        return scanner.find(timeout, cancelled);
    }

    @Override
    public String toString() {
        return "ScannerSlices";
    }
}
