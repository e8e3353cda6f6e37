/*
 * Captures one document with its row progress listener, to be written later: applyTo hands both
 * unchanged to whatever sink it is given.
 */
package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import t3.utils.document.DocumentAttribute;
import t3.utils.export.task.sink.RowProgressListener;
import t3.utils.export.task.sink.Sink;

class PendingDocument {
    private final DocumentAttribute sourceKind;
    private final RowProgressListener targetKind;

    private PendingDocument(
            DocumentAttribute sourceKind,
            RowProgressListener targetKind)
    {
        this.sourceKind = sourceKind;
        this.targetKind = targetKind;
    }

    static PendingDocument of(
            DocumentAttribute sourceKind,
            RowProgressListener targetKind)
    {
        return new PendingDocument(sourceKind, targetKind);
    }

    /**
     * Nothing is consumed, so each call, on the same or another sink, writes the document again.
     */
    final void applyTo(Sink sink) {
        sink.writeDocument(sourceKind, targetKind);
    }
}
