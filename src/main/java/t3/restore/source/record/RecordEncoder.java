package t3.restore.source.record;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Writes history documents as extended JSON, which keeps every BSON type when parsed back.
 */
public final class RecordEncoder {

    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    private RecordEncoder() {
    }

    public static String toJson(Object content) {
        // The content must be a Document, else a ClassCastException is thrown.
        return ((Document) content).toJson(SETTINGS);
    }

    /** The extended JSON of an _id value, as a one-field document {"_id": ...}. */
    public static String idToJson(Object id) {
        // Wrapped because a bare value such as a string or number is not a JSON document; the
        // wrapping keeps its BSON type when read back.
        return new Document("_id", id).toJson(SETTINGS);
    }

    /** Reads back a value written by {@link #idToJson}. */
    public static Object idFromJson(String json) {
        // Gives null when the document has no _id field.
        return Document.parse(json).get("_id");
    }
}
