package app.utils;

import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.CollationAlternate;
import com.mongodb.client.model.CollationCaseFirst;
import com.mongodb.client.model.CollationMaxVariable;
import com.mongodb.client.model.CollationStrength;

import t3.utils.document.ContainerNode;
import t3.utils.document.DocumentAttribute;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;

/**
 * Helpers for BSON documents.
 */
public final class DocumentUtils {

    private DocumentUtils() {
    }

    /**
     * Removes the field at a dotted path, the way "$unset" does: a document field is removed, an
     * array element is set to null. A missing path changes nothing.
     */
    public static void removePath(Document document, String path) {
        if (document == null || path == null) {
            return;
        }
        // Every dot splits, so a key that itself holds a dot cannot be addressed; split drops
        // trailing empty segments, so "a." is read as "a".
        String[] segments = path.split("\\.");
        Object container = document;
        // Walks to the parent of the last segment; a missing step or one that is no container
        // leaves container null, and then nothing changes.
        for (int i = 0; i < segments.length - 1 && container != null; i++) {
            container = child(container, segments[i]);
        }
        String last = segments[segments.length - 1];
        if (container instanceof Document doc) {
            doc.remove(last);
        } else if (container instanceof List<?> list) {
            int index = index(last);
            // An index past the end, a negative one, or one that is not a number changes nothing.
            if (index >= 0 && index < list.size()) {
                ((List<Object>) list).set(index, null);
            }
        }
    }

    private static Object child(Object container, String segment) {
        if (container instanceof Document doc) {
            return doc.get(segment);
        }
        if (container instanceof List<?> list) {
            int index = index(segment);
            return index >= 0 && index < list.size() ? list.get(index) : null;
        }
        return null;
    }

    private static int index(String segment) {
        try {
            return Integer.parseInt(segment);
        } catch (NumberFormatException e) {
            // -1 marks a segment that is not a number; callers reject it together with other
            // negative indexes.
            return -1;
        }
    }

    /** The "errmsg" of a failed command response, or the whole response as JSON. */
    public static String errorMessage(Document response) {
        Object message = response.get("errmsg");
        // A response without errmsg is shown whole, so no part of the error is lost.
        return message != null ? message.toString() : response.toJson();
    }

    /** The document as JSON written with the settings. */
    public static String toJson(Document document, org.bson.json.JsonWriterSettings settings) {
        return document.toJson(settings);
    }

    /** A collation as JSON for a shell script, or null when there is none. */
    public static String formatCollation(Document collation) {
        // Null and an empty collation both mean none.
        return collation == null || collation.isEmpty() ? null : collation.toJson();
    }

    /**
     * A collation from its document form ({locale, strength, caseLevel, ...}); fields not set are
     * left out. A strength outside 1 to 5 is refused.
     */
    public static Collation toCollation(Document document) throws InvalidCollationStrengthException {
        Collation.Builder builder = Collation.builder();
        if (document.get("locale") != null) {
            builder.locale(document.get("locale").toString());
        }
        // A strength that is not a number is ignored rather than refused.
        if (document.get("strength") instanceof Number strength) {
            try {
                // fromInt throws IllegalArgumentException outside 1 to 5; it becomes the checked
                // exception callers must handle.
                builder.collationStrength(CollationStrength.fromInt(strength.intValue()));
            } catch (IllegalArgumentException e) {
                throw new InvalidCollationStrengthException(e.getMessage());
            }
        }
        if (document.get("caseLevel") instanceof Boolean caseLevel) {
            builder.caseLevel(caseLevel);
        }
        if (document.get("caseFirst") != null) {
            // fromString throws IllegalArgumentException for an unknown name; only strength is
            // turned into the checked exception.
            builder.collationCaseFirst(CollationCaseFirst.fromString(document.get("caseFirst").toString()));
        }
        if (document.get("numericOrdering") instanceof Boolean numericOrdering) {
            builder.numericOrdering(numericOrdering);
        }
        if (document.get("alternate") != null) {
            builder.collationAlternate(CollationAlternate.fromString(document.get("alternate").toString()));
        }
        if (document.get("maxVariable") != null) {
            builder.collationMaxVariable(CollationMaxVariable.fromString(document.get("maxVariable").toString()));
        }
        if (document.get("backwards") instanceof Boolean backwards) {
            builder.backwards(backwards);
        }
        if (document.get("normalization") instanceof Boolean normalization) {
            builder.normalization(normalization);
        }
        return builder.build();
    }

    /** A Java value (a map, list, string, number, ...) as a BSON value. */
    public static BsonValue toBsonValue(Object value) {
        // Only documents convert to BSON, so the value goes into a field v and is read back out; a
        // plain Map is copied into a Document first.
        Document wrapper = new Document("v", value instanceof Map<?, ?> map && !(value instanceof Document) ? new Document((Map<String, Object>) map) : value);
        BsonDocument document = wrapper.toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());
        return document.get("v");
    }

    /** The name the server gives an index of these keys: each key and its value joined by "_" ("a_1_b_-1"). */
    public static String defaultIndexName(Document keys) {
        StringBuilder name = new StringBuilder();
        for (Map.Entry<String, Object> entry : keys.entrySet()) {
            if (name.length() > 0) {
                name.append('_');
            }
            // Keys keep the Document's insertion order and values are appended as text: {a: 1, b:
            // -1} gives "a_1_b_-1".
            name.append(entry.getKey()).append('_').append(entry.getValue());
        }
        return name.toString();
    }

    /**
     * Brings a document tree read from an import source into a form the JSON writers can show: a
     * value of a type the tree has no kind for (FieldType.UNKNOWN) becomes its text. Changes the
     * tree in place.
     */
    public static void normalize(DocumentAttribute document) {
        normalizeNode(document);
    }

    private static void normalizeNode(DocumentNode node) {
        // Null values keep UNKNOWN; only a value with a text form becomes a string.
        if (node.getType() == FieldType.UNKNOWN && node.getValue() != null) {
            node.setValue(String.valueOf(node.getValue()));
            node.setType(FieldType.STRING);
        }
        if (node instanceof ContainerNode) {
            for (DocumentNode child : node.getChildren()) {
                // Null children are skipped.
                if (child != null) {
                    normalizeNode(child);
                }
            }
        }
    }
}
