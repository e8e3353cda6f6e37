/*
 * Turns a finished page scan into a masking summary. It first masks the deferred nodes and the
 * array tails past the element cap generically. It then walks the request attributes in order,
 * using each page flag to either hide the whole attribute or count its hidden fields against the
 * scanned root. The totals form a DETECTED summary. Cancel is checked between steps, and a
 * cancelled request throws MaskingCancelledException.
 */
package pii.page;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.query.masking.MaskResult;
import app.query.masking.MaskSummary;
import app.query.masking.MaskingCancelledException;
import app.query.masking.MaskingUtils;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentElement;
import t3.utils.document.DocumentNode;

/** Converts one finished PII page into the per-attribute masking report. */
final class ScanReportMasker {
    /** Masks the scanned tree once, then counts every top-level request attribute. */
    MaskSummary mask(
            ScanPage page,
            List<DocumentAttribute> attributes,
            BooleanSupplier cancelRequested) throws MaskingCancelledException {
        // Deferred nodes and array tails are masked before any attribute is counted.
        maskAll(page, cancelRequested);
        DocumentHider hider = new DocumentHider(page.getSettings(), cancelRequested);
        int totalCount = 0;
        int affectedAttributes = 0;
        int index = 0;
        for (DocumentAttribute attribute : attributes) {
            checkCancel(cancelRequested);
            // Flags are read by attribute position, so the page must hold at least one flag per
            // attribute; a true flag hides the whole attribute.
            int hidden = page.getFlags().get(index++)
                    ? MaskingUtils.hideAllGeneric(attribute)
                    : hider.countHidden(attribute, page.getRoot());
            totalCount += hidden;
            // Example: hidden counts of 2, 0 and 5 give totalCount 7 and affectedAttributes 2.
            affectedAttributes += hidden > 0 ? 1 : 0;
        }
        return new MaskSummary(totalCount, affectedAttributes, MaskResult.DETECTED);
    }

    /** Hides every non-attribute node and the array elements past the cap, checking for cancel. */
    private static void maskAll(ScanPage page, BooleanSupplier cancelRequested)
            throws MaskingCancelledException {
        for (DocumentNode node : page.getNodes()) {
            checkCancel(cancelRequested);
            // Attributes are skipped here because the counting loop handles them.
            if (!(node instanceof DocumentAttribute)) {
                MaskingUtils.hideAllGeneric(node);
            }
        }
        for (DocumentElement element : page.getElements()) {
            checkCancel(cancelRequested);
            // Masking starts at the element cap, which matches the elements left unwritten; with a
            // cap of 100 and 250 elements, indices 100 through 249 are hidden.
            maskArrayFrom(element, page.getSettings().maxArrayElements(), cancelRequested);
        }
    }

    /** Hides the array elements from start on, checking for cancel every 4096 elements. */
    private static void maskArrayFrom(
            DocumentElement element,
            int start,
            BooleanSupplier cancelRequested) throws MaskingCancelledException {
        List<DocumentNode> children = element.getChildren();
        for (int i = start; i < children.size(); i++) {
            MaskingUtils.hideAllGeneric(children.get(i));
            // The check runs after the 4096th element, the 8192nd and so on past start, so a
            // shorter tail relies on the check made before the call.
            if ((i - start + 1) % 4096 == 0) {
                checkCancel(cancelRequested);
            }
        }
    }

    private static void checkCancel(BooleanSupplier cancelRequested)
            throws MaskingCancelledException {
        if (cancelRequested.getAsBoolean()) {
            throw new MaskingCancelledException();
        }
    }

    @Override
    public String toString() {
        return "ScanReportMasker";
    }
}
