/*
 * Masks the documents of a fetched page through a MaskerProvider and turns masking problems into
 * an aborted or failed PageOutcome. When a first-look handle was captured beforehand, a completed,
 * non-empty page waits on it before masking. The page is masked completely when the fetch
 * completed and partially otherwise. Documents may be relabelled with their number and _id.
 * captureFirstLook must precede mask, and mask always resets the handle afterwards, so each
 * captured handle serves only the next page.
 */
package t3.utils.hex.paging;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.pmw.tinylog.Logger;

import app.query.masking.FirstLookHandle;
import app.query.masking.Masker;
import app.query.masking.MaskerProvider;
import app.query.masking.MaskingCancelledException;
import app.query.masking.MaskSummary;
import app.query.masking.MaskingMode;
import app.utils.DocumentQueryResult;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import app.utils.hex.MongoConverter;

/**
 * Applies result masking to {@link PageOutcome} pages on behalf of the
 * {@link AbstractPageFetcher} pipeline.
 *
 * <p><b>Contract:</b> {@link #mask(PageOutcome, DocumentQueryResult, int, BooleanSupplier)}
 * always returns a non-null {@link PageOutcome}.  On unexpected runtime
 * exceptions and errors the result documents are cleared and the returned
 * outcome has its status set to {@link CompletionStatus#FAILED}.</p>
 */
final class PageMasker {

    /**
     * Also used by CursorPageReader for its own failures.
     */
    static final String HIDDEN_VALUE_MESSAGE = "Hidden values could not be applied";

    private final MaskerProvider protection;
    /**
     * True for the constructor used by AbstractPageFetcher, false for forProtection.
     */
    private final boolean annotateIds;
    private FirstLookHandle firstLook = FirstLookHandle.NONE;

    PageMasker(final MaskerProvider protection) {
        this(protection, true);
    }

    /** Builds a masker with id annotations disabled. */
    static PageMasker forProtection(final MaskerProvider protection) {
        return new PageMasker(protection, false);
    }

    private PageMasker(final MaskerProvider protection, final boolean annotateIds) {
        this.protection = protection;
        this.annotateIds = annotateIds;
    }

    void captureFirstLook() {
        this.firstLook = this.protection.newHandle();
    }

    PageOutcome mask(
            final PageOutcome outcome,
            final DocumentQueryResult result,
            final int firstNumber,
            final BooleanSupplier cancellation) {
        try {
            return maskSafely(outcome, result, firstNumber, cancellation);
        } finally {
            // Reset even when masking throws, so a stale handle is never awaited by a later page.
            this.firstLook = FirstLookHandle.NONE;
        }
    }

    private PageOutcome maskSafely(
            final PageOutcome outcome,
            final DocumentQueryResult result,
            final int firstNumber,
            final BooleanSupplier cancellation) {
        // An out-of-memory failure with no documents left is returned unchanged, skipping masking.
        // The cause is checked too, because AbstractPageFetcher wraps the error in an Exception.
        if (isOutOfMemory(outcome.failure()) && result.documents().isEmpty()) {
            return outcome;
        }
        try {
            return maskPage(outcome, result, firstNumber, cancellation);
        } catch (final MaskingCancelledException cancelled) {
            result.documents().clear();
            return PageOutcome.aborted();
        } catch (final RuntimeException | Error failure) {
            result.documents().clear();
            Logger.error("Masking a page failed with {}", failure.getClass().getName());
            return failureResult(outcome, failure);
        }
    }

    private PageOutcome maskPage(
            final PageOutcome outcome,
            final DocumentQueryResult result,
            final int firstNumber,
            final BooleanSupplier cancellation) throws MaskingCancelledException {
        // The copy is shallow: relabelling in annotatePageIds renames the same DocumentAttribute
        // objects the result holds.
        final List<DocumentAttribute> built = new ArrayList<>(result.documents());
        awaitFirstLook(outcome, built, cancellation);
        final Masker provider = pageProtectionFor(outcome);
        final MaskSummary masked = provider.mask(built, supplierFor(outcome, cancellation));
        // Labels are rewritten only when masking changed something. Numbering runs on from
        // firstNumber; for example, 11 gives (11), (12) and so on.
        if (this.annotateIds && masked.isChanged()) {
            annotatePageIds(built, firstNumber);
        }
        result.setMasked(masked.isChanged());
        // A completed page becomes aborted only when masking was cut and cancellation is set.
        // Aborted and failed outcomes are returned as they came.
        final boolean cancelledByMasking = masked.isCut() && cancellation.getAsBoolean();
        return cancelledByMasking && outcome.status() == CompletionStatus.COMPLETED
                ? PageOutcome.aborted()
                : outcome;
    }

    private void awaitFirstLook(
            final PageOutcome outcome,
            final List<DocumentAttribute> built,
            final BooleanSupplier cancellation) throws MaskingCancelledException {
        if (outcome.status() == CompletionStatus.COMPLETED && !built.isEmpty()) {
            this.firstLook.awaitFirstLook(cancellation);
        }
    }

    private Masker pageProtectionFor(final PageOutcome outcome) {
        final boolean partial = outcome.status() != CompletionStatus.COMPLETED;
        return this.protection.maskerFor(partial ? MaskingMode.PARTIAL : MaskingMode.COMPLETE);
    }

    private static BooleanSupplier supplierFor(final PageOutcome outcome, final BooleanSupplier cancellation) {
        // Pages that did not complete are masked with a supplier that never cancels, so their
        // partial documents are masked fully.
        return outcome.status() == CompletionStatus.COMPLETED ? cancellation : () -> false;
    }

    private void annotatePageIds(final List<DocumentAttribute> built, final int firstNumber) {
        final MongoConverter idFormatter = new MongoConverter();
        for (int j = 0; j < built.size(); j++) {
            final DocumentAttribute attr = built.get(j);
            attr.setName(idLabel(idFormatter, firstNumber + j, attr));
        }
    }

    private static String idLabel(final MongoConverter idFormatter, final int number, final DocumentAttribute attr) {
        final DocumentNode idNode = attr.getChild("_id");
        // For example "(3) {_id : …}", or just "(3)" when the document has no _id.
        return "(" + number + ")" + (idNode == null ? "" : " {_id : " + idFormatter.stringify(idNode) + "}");
    }

    private static PageOutcome failureResult(final PageOutcome outcome, final Throwable cause) {
        if (outcome.status() == CompletionStatus.FAILED) {
            return outcome;
        }
        return PageOutcome.failed(new Exception(PageMasker.HIDDEN_VALUE_MESSAGE, cause));
    }

    /**
     * Null gives false.
     */
    private static boolean isOutOfMemory(final Throwable throwable) {
        return throwable instanceof OutOfMemoryError
                || (throwable != null && throwable.getCause() instanceof OutOfMemoryError);
    }
}
