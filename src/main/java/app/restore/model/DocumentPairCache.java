package app.restore.model;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.util.Pair;

import org.bson.Document;

/**
 * Bounded cache of document pairs keyed by document id; the eldest entry
 * is dropped once more than 1000 entries are held.
 */
public class DocumentPairCache extends LinkedHashMap<DocumentId, Pair<Document, Document>> {

    public void put(DocumentId id, Document before, Document after) {
        put(id, new Pair<>(before, after));
    }

    public boolean contains(DocumentId id) {
        return containsKey(id);
    }

    /**
     * Throws NullPointerException when id is absent; check contains first.
     */
    public Document getUpdate(DocumentId id) {
        return get(id).getValue();
    }

    public Document getOriginal(DocumentId id) {
        return get(id).getKey();
    }

    /**
     * Insertion order decides eviction; adding the 1001st entry drops the oldest one.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<DocumentId, Pair<Document, Document>> eldest) {
        return size() > 1000;
    }

    public static DocumentPairCache create() {
        return new DocumentPairCache();
    }
}
