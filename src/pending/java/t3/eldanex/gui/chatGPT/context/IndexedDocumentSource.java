/*
 * Passes documents through from another DocumentSource, tagging each non-null document with a
 * fixed index through DocumentSourceIndex before returning it. hasNext and getCount are delegated
 * unchanged.
 */
package t3.eldanex.gui.chatGPT.context;

import t3.utils.document.DocumentAttribute;
import t3.utils.transfer.read.source.DocumentSource;

/**
 * Wraps a {@link DocumentSource} so each emitted document is tagged with a fixed index.
 */
final class IndexedDocumentSource implements DocumentSource {
    private final DocumentSource delegate;
    private final int tagIndex;

    IndexedDocumentSource(DocumentSource delegate, int tagIndex) {
        this.delegate = delegate;
        this.tagIndex = tagIndex;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public DocumentAttribute next() {
        final DocumentAttribute attribute = delegate.next();
        // A null document is returned untagged.
        if (attribute != null) {
            DocumentSourceIndex.assign(attribute, tagIndex);
        }
        return attribute;
    }

    @Override
    public long getCount() {
        return delegate.getCount();
    }
}
