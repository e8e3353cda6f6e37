package t3.restore.source.record.plain;

import org.bson.Document;

/**
 * A whole document kept in a collection's history.
 */
public final class SourceRecord {

    private final Document content;

    public SourceRecord(Document content) {
        // Keeps the document passed in, so later changes to it show here.
        this.content = content;
    }

    public Document getContent() {
        return content;
    }
}
