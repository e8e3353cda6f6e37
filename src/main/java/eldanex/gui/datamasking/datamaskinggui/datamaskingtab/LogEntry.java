package eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

/** One line of the masking log: a message, with the _id of the document it is about. */
public final class LogEntry {

    private final String message;
    private final String documentId;

    /**
     * Private, so entries are made through describe or message, and a null id always means no
     * document.
     */
    private LogEntry(String message, String documentId) {
        this.message = message;
        this.documentId = documentId;
    }

    /** An entry about one document. */
    public static LogEntry describe(String message, String documentId) {
        return new LogEntry(message, documentId);
    }

    /** An entry about no document in particular. */
    public static LogEntry message(String message) {
        return new LogEntry(message, null);
    }

    public String getMessage() {
        return message;
    }

    /** The _id of the document, or null. */
    public String getDocumentId() {
        return documentId;
    }

    @Override
    public String toString() {
        // For example "[_id: 42] Skipped" with an id, and just "Skipped" without one.
        return documentId == null ? message : "[_id: " + documentId + "] " + message;
    }
}
