/*
 * Turns a BSON Document into a plain Map that a JSON serializer can write, walking nested
 * documents and lists recursively. toJsonMap drives the walk: each value goes through
 * convertValue, which sends nested documents back into toJsonMap, lists into convertList and
 * BSON-specific types into convertSpecial. Strings, numbers and booleans pass through unchanged,
 * and any other type becomes its toString().
 */
package t3.mcp.mongo;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

/**
 * Converts BSON documents to Map&lt;String, Object&gt;.
 *
 * Handles recursive nested document and list conversion; ObjectId becomes
 * a hex string, Date an ISO-8601 string, Binary a Base64 string and
 * Decimal128 a BigDecimal where possible.
 */
public class DocumentConverter {

    private DocumentConverter() {
        // Static utility -- no instantiation
    }

    /**
     * A null document yields an empty, mutable map rather than null. LinkedHashMap keeps the
     * fields in the document's own order.
     */
    public static Map<String, Object> toJsonMap(final Document doc) {
        if (doc == null) {
            return new LinkedHashMap<>();
        }

        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : doc.entrySet()) {
            result.put(entry.getKey(), convertValue(entry.getValue()));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object convertValue(final Object value) {
        if (value == null) {
            return null;
        }

        if (value instanceof Document) {
            return toJsonMap((Document) value);
        }

        if (value instanceof List) {
            return convertList((List<Object>) value);
        }

        if (isSpecialType(value)) {
            return convertSpecial(value);
        }

        if (isPrimitive(value)) {
            return value;
        }

        // Fallback for unknown types
        return value.toString();
    }

    /**
     * Each element goes back through convertValue, so lists of documents or lists nested in lists
     * are converted at every depth.
     */
    private static List<Object> convertList(final List<Object> list) {
        List<Object> result = new ArrayList<>(list.size());
        for (Object item : list) {
            result.add(convertValue(item));
        }
        return result;
    }

    private static boolean isSpecialType(final Object value) {
        return value instanceof ObjectId
                || value instanceof Date
                || value instanceof Binary
                || value instanceof Decimal128;
    }

    private static Object convertSpecial(final Object value) {
        if (value instanceof ObjectId) {
            return ((ObjectId) value).toHexString();
        }
        if (value instanceof Date) {
            // Instant.toString gives ISO-8601 in UTC with a trailing Z.
            return ((Date) value).toInstant().toString();
        }
        if (value instanceof Binary) {
            Binary binary = (Binary) value;
            // Uses the standard Base64 alphabet with padding. The BSON binary subtype is not
            // carried into the output.
            return Base64.getEncoder().encodeToString(binary.getData());
        }
        if (value instanceof Decimal128) {
            return decimalToJson((Decimal128) value);
        }
        return value.toString();
    }

    /**
     * bigDecimalValue throws ArithmeticException for NaN, the infinities and negative zero. Those
     * values fall back to their string form, for example "NaN".
     */
    private static Object decimalToJson(final Decimal128 decimal) {
        try {
            return decimal.bigDecimalValue();
        } catch (ArithmeticException e) {
            return decimal.toString();
        }
    }

    private static boolean isPrimitive(final Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }
}
