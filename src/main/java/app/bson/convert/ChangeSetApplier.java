package app.bson.convert;

import com.mongodb.MongoClientSettings;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bson.Document;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.pmw.tinylog.Logger;

import app.restore.model.DocumentId;
import t3.history.query.entry.change.ChangeEntry;
import t3.history.query.entry.change.ChangeRequest;
import app.utils.DocumentUtils;

/**
 * Applies raw {@link ChangeEntry} objects to BSON documents.
 */
public class ChangeSetApplier {

    /**
     * Applies a series of change steps to a copy of a document and returns
     * the resulting document state.
     *
     * @param change   all changes
     * @param current  the current document; it is copied, not modified
     *
     * @return         the resulting document from changes applied to the incoming document
     */
    public static Document applyChanges(ChangeEntry change, Document current) {
        // The default registry supplies codecs for every standard BSON type the document may hold.
        CodecRegistry registry = MongoClientSettings.getDefaultCodecRegistry();
        DocumentCodec codec = new DocumentCodec(registry, new BsonTypeClassMap());

        // Shell-mode JSON round trip produces a detached deep copy, so nested documents and lists
        // of the caller's document are never modified.
        Document document = Document.parse(
                current.toJson(JsonWriterSettings.builder().outputMode(JsonMode.SHELL).build(), codec)
        );

        List<ChangeRequest> steps = change.getRequests();

        // Steps run in list order; a later step on the same path overwrites an earlier one.
        for (ChangeRequest step : steps) {
            Optional<Document> set = step.getSetDocument();
            // A step carrying both a set and an unset document applies only the set part.
            if (set.isPresent()) {
                for (Map.Entry<String, Object> e : set.get().entrySet()) {
                    if (!"_id".equals(e.getKey())) {
                        setAtPath(document, new Document(e.getKey(), e.getValue()));
                    }
                }
                continue;
            }
            Optional<Document> unset = step.getUnsetDocument();
            if (unset.isPresent()) {
                Document uDoc = unset.get();
                // Every non-_id key of the unset document is removed.
                for (String fullPath : uDoc.keySet()) {
                    if (!"_id".equals(fullPath)) {
                        DocumentUtils.removePath(document, fullPath);
                    }
                }
            }
        }
        return document;
    }

    /**
     * Builds documents from change data alone, without a stored document; both start with the
     * entry's _id.
     */
    public static DocumentPair buildPair(ChangeEntry change) {
        DocumentId id = change.getDocumentId();
        Document original = new Document("_id", id.getId());
        Document updated = new Document("_id", id.getId());

        // Set values go into original and unset values into updated, each flattened to their last
        // path segment.
        for (ChangeRequest step : change.getRequests()) {

            Optional<Document> set = step.getSetDocument();
            if (set.isPresent()) {
                mergeInto(original, set.get());
            }

            Optional<Document> unset = step.getUnsetDocument();
            if (unset.isPresent()) {
                mergeInto(updated, unset.get());
            }
        }

        return new DocumentPair(original, updated);
    }

    /**
     * Keys are flattened, so "a.b" and "c.b" both land on "b" and the later one wins.
     */
    private static void mergeInto(Document target, Document source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            if ("_id".equals(e.getKey())) {
                continue;
            }
            String key = lastSegment(e.getKey());
            target.put(key, e.getValue());
        }
    }

    /**
     * For "a.b.c" this yields "c"; a path without dots is returned unchanged.
     */
    private static String lastSegment(String path) {
        String[] segments = path.split("\\.");
        return segments[segments.length - 1];
    }

    /**
     * Returns the first non-_id property key inside the provided
     * {@link Document}
     *
     * @param mods       the Document to extract the first non-_id key from
     *
     * @return
     *     <ul>
     *         <li>The first non-_id property key in the Document</li>
     *         <li>null in case all available properties were _id</li>
     *     </ul>
     */
    private static String firstKey(Document mods) {
        for (Map.Entry<String, Object> e : mods.entrySet()) {
            if ("_id".equals(e.getKey())) {
                continue;
            }
            return e.getKey();
        }
        return null;
    }

    /**
     * Returns the first non-_id property value inside the provided
     * {@link Document}
     *
     * @param mods       the Document to extract the first non-_id value from
     *
     * @return
     *     <ul>
     *         <li>The first non-_id property value in the Document</li>
     *         <li>null in case all available properties were _id</li>
     *     </ul>
     */
    private static Object firstValue(Document mods) {
        for (Map.Entry<String, Object> e : mods.entrySet()) {
            if ("_id".equals(e.getKey())) {
                continue;
            }
            return e.getValue();
        }
        return null;
    }

    /**
     * Modifies the provided {@link Document} (root) at the provided path's property
     * to the provided change {@link Document} (change) value.
     *
     * @param root          the Document to modify
     * @param change         the Document describing the value and its path to modify in the root
     *
     * @return
     *      (No return result) This method changes the given Document (root).
     *
     */
    @SuppressWarnings("unchecked")
    private static void setAtPath(Document root, Document change) {
        // A change holding only _id makes firstKey return null and the split below throw.
        String fullPath = firstKey(change);           // e.g. "subProp.nestedProp"
        String[] segments = fullPath.split("\\.");
        String last = segments[segments.length - 1];
        Object container = root;
        Object parent = null;

        // A missing key gets an empty document, so later segments are created beneath it and the
        // value ends up at the full path.
        for (String segment : segments) {

            // parent is assigned before descending, so after the loop it holds the container of
            // the last segment.
            parent = container;
            if (container instanceof Document) {
                Document doc = (Document) container;
                if (doc.containsKey(segment)) {
                    container = doc.get(segment);
                }
                else {
                    Document child = new Document();
                    doc.put(segment, child);
                    container = child;
                }
            }
            else if (container instanceof List) {
                List<?> list = (List<?>) container;
                try {
                    int index = Integer.parseInt(segment);

                    // An index past the end stops the walk; parent then is the list itself and the
                    // value is appended below.
                    if (index >= list.size()) {
                        break;
                    }
                    container = list.get(index);
                }
                catch (NumberFormatException e) {
                    Logger.error(e);
                    return;
                }
            }
        }

        Object newValue = firstValue(change);
        if (parent instanceof Document) {
            Document doc = (Document) parent;
            // Replace and put both leave the value under last; the branch keeps an existing key's
            // position.
            if (doc.containsKey(last)) {
                doc.replace(last, newValue);
            }
            else {
                doc.put(last, newValue);
            }
        }
        else if (parent instanceof List) {

            List<Object> list = (List<Object>) parent;
            // A non-numeric last segment here throws NumberFormatException out of applyChanges.
            int index = Integer.parseInt(last);
            // Any index at or past the end appends, so index 7 on a 3-element list becomes index
            // 3.
            if (index >= list.size()) {
                list.add(newValue);
            }
            else {
                list.set(index, newValue);
            }
        }
    }
}
