/*
 * Holds two documents, an original and an updated one, as public final fields.
 */
package app.bson.convert;

import org.bson.Document;

public class DocumentPair {
    public final Document original;
    public final Document updated;

    public DocumentPair(Document original, Document updated) {
        this.original = original;
        this.updated = updated;
    }
}
