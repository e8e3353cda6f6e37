package t3.history.query.entry.change;

import java.util.List;

import app.restore.model.DocumentId;

/**
 * The steps that change one document back to how it was before a recorded update.
 */
public final class ChangeEntry {

    private final DocumentId documentId;
    private final List<ChangeRequest> requests;

    public ChangeEntry(DocumentId documentId, List<ChangeRequest> requests) {
        this.documentId = documentId;
        this.requests = requests;
    }

    public DocumentId getDocumentId() {
        return documentId;
    }

    public List<ChangeRequest> getRequests() {
        return requests;
    }
}
