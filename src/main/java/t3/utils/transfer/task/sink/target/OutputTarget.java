package t3.utils.transfer.task.sink.target;

import java.io.Closeable;
import java.io.IOException;

import t3.utils.document.DocumentAttribute;
import t3.utils.transfer.task.sink.source.TextOutput;

/**
 * A text format documents are written in (JSON, CSV, SQL).
 */
public interface OutputTarget extends Closeable {

    /**
     * Called once, before any write; the output goes to the source's writer.
     */
    void open(TextOutput source) throws IOException;

    /**
     * Called once per document, in output order.
     */
    void write(DocumentAttribute document) throws IOException;

    /** A note about the output to show after the export, or null. */
    default String getWarning() {
        return null;
    }

    String getDisplayString();
}
