/*
 * Keeps every written document in memory, in write order; open and close do nothing. getDocuments
 * returns a read-only view of that list.
 */
package t3.utils.export.task.sink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import t3.utils.document.DocumentAttribute;

public final class ListSink implements Sink {

    private final List<DocumentAttribute> documents = new ArrayList<>();

    @Override public void open() {}

    @Override
    public void writeDocument(final DocumentAttribute document, final RowProgressListener progressListener) {
        documents.add(document);
    }

    @Override public void close() {}

    public List<DocumentAttribute> getDocuments() {
        // The unmodifiable view tracks the backing list, so documents written later also show
        // through it.
        return Collections.unmodifiableList(documents);
    }

}
