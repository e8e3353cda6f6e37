/*
 * Shared helpers for the CSV and SQL targets. get walks a dotted path through nested documents and
 * list indexes. isNested spots values that will be written as JSON. text renders a value as a
 * plain string.
 */
package t3.utils.transfer.task.sink.target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Values of documents as the column formats write them.
 */
final class FieldValues {

    static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private FieldValues() {
    }

    /** The value at a dotted path, or null when a part is missing. */
    static Object get(Document document, String path) {
        Object current = document;
        // For example, items.0.name takes the list under items, then its first element, then that
        // element's name. A non-numeric or out-of-range index, or a step into a scalar, gives
        // null.
        for (String part : path.split("\\.")) {
            if (current instanceof Document d) {
                current = d.get(part);
            } else if (current instanceof List<?> list && part.matches("\\d+") && Integer.parseInt(part) < list.size()) {
                current = list.get(Integer.parseInt(part));
            } else {
                return null;
            }
        }
        return current;
    }

    static boolean isNested(Object value) {
        return value instanceof Document || value instanceof List;
    }

    /** The value as text: dates in ISO-8601 UTC, ObjectIds as hex, nested values as JSON. */
    static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            return iso.format(date);
        }
        if (value instanceof ObjectId id) {
            return id.toHexString();
        }
        if (value instanceof Decimal128 decimal) {
            return decimal.bigDecimalValue().toPlainString();
        }
        if (value instanceof Binary binary) {
            return java.util.Base64.getEncoder().encodeToString(binary.getData());
        }
        if (value instanceof Document d) {
            return d.toJson(RELAXED);
        }
        if (value instanceof List) {
            // A list has no toJson of its own, so it is wrapped as field v, and the text between
            // the first colon and the last closing brace is kept; {"v": [1, 2]} gives [1, 2].
            String json = new Document("v", value).toJson(RELAXED);
            return json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
        }
        return value.toString();
    }
}
