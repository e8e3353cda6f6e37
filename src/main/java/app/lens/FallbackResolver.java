package app.lens;

import com.mongodb.MongoClientSettings;

import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.bson.BsonBinarySubType;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.codecs.BsonTypeClassMap;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriter;
import org.bson.json.JsonWriterSettings;
import org.bson.json.StrictJsonWriter;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;

import t3.utils.document.FieldType;
import app.utils.hex.JsonDocumentReader;

/**
 * Checks that every value of a view or export document has a type 3T Lens can read, and writes such a document as Extended JSON.
 */
final class FallbackResolver {

    /**
     * Names the value type and the part it appears in.
     */
    static final String valueErrorFormat = "3T Lens can't read %s values in a %s. Remove "
            + "them to save it on 3T Lens.";

    /**
     * Names the part whose document is nested too deeply.
     */
    static final String nestingErrorFormat = "The %s is nested too deeply for 3T Lens.";

    /**
     * How deeply nested a document the check walks before giving up.
     */
    static final int maxDepth = 100;

    /**
     * The value types 3T Lens can read.
     *
     * <p>BSON binary is checked apart because its old binary and encrypted subtypes are rejected.
     */
    private static final Set supportedTypes = Set.of(
            String.class,
            Boolean.class,
            Integer.class,
            Long.class,
            Double.class,
            Decimal128.class,
            Date.class,
            ObjectId.class,
            BsonRegularExpression.class,
            Pattern.class,
            MinKey.class,
            MaxKey.class,
            BsonTimestamp.class);

    /**
     * Encodes documents with the driver's default codec registry.
     */
    private static final DocumentCodec codec = new DocumentCodec(
            MongoClientSettings.getDefaultCodecRegistry(),
            new BsonTypeClassMap());

    /**
     * Writes relaxed Extended JSON but keeps 64-bit integers as {@code $numberLong} wrappers.
     */
    private static final JsonWriterSettings writerSettings = JsonWriterSettings.builder()
            .outputMode(JsonMode.RELAXED)
            .int64Converter(FallbackResolver::writeLong)
            .build();

    private FallbackResolver() {
    }

    /**
     * Writes a 64-bit integer as a {@code $numberLong} wrapper.
     */
    private static void writeLong(Long value, StrictJsonWriter writer) {
        // RELAXED mode would write a long as a plain number. This wrapper keeps its 64-bit type,
        // so 5L is written as {"$numberLong": "5"}.
        writer.writeStartObject();
        writer.writeString("$numberLong", Long.toString(value));
        writer.writeEndObject();
    }

    /**
     * Serializes a checked document to Extended JSON text.
     *
     * @param document a document that has passed the check
     */
    static String toExtendedJson(Document document) {
        StringWriter writer = new StringWriter();
        // Encodes with the driver's default codec registry and a default encoder context.
        codec.encode(new JsonWriter(writer, writerSettings), document, EncoderContext.builder().build());

        return writer.toString();
    }

    /**
     * Names the first value 3T Lens cannot read, or reports that every value is accepted.
     *
     * @param document the parsed view query or projection
     * @param target   the part the value appears in
     */
    static Optional<String> findUnsupported(Document document, QueryTarget target) {
        // The top document counts as depth 1, so documents and lists nested up to maxDepth levels
        // are checked.
        return checkValue(document, target, 1);
    }

    /**
     * Checks a value, descending recursively into documents and lists up to {@link #maxDepth}.
     */
    private static Optional checkValue(Object value, QueryTarget target, int depth) {
        // A null result marks a scalar, which includes null itself.
        Iterable children = children(value);

        if (children == null) {
            // A scalar is accepted only when its type is supported.
            return isSupported(value) ? Optional.empty() : Optional.of(typeError(value, target));
        }

        // The depth limit applies only to documents and lists. For example, a document at depth
        // 101 yields the nesting error, while a scalar at that depth is still type-checked.
        return depth > maxDepth ? nestingError(target) : checkAll(children, target, depth);
    }

    /**
     * @return a document's values or a list's items, or {@code null} for a scalar
     */
    private static Iterable children(Object child) {
        if (child instanceof Map) {
            // Only map values are checked. Keys are not type-checked.
            return ((Map) child).values();
        }

        return child instanceof List ? (List) child : null;
    }

    private static Optional checkAll(Iterable iterable, QueryTarget target, int depth) {
        // Values are checked in iteration order, and the first failure found is returned.
        for (Object child : iterable) {
            Optional result = checkValue(child, target, depth + 1);

            if (result.isPresent()) {
                return result;
            }
        }

        return Optional.empty();
    }

    private static Optional nestingError(QueryTarget target) {
        return Optional.of(nestingErrorFormat.formatted(target.label()));
    }

    /**
     * Accepts {@code null} and the supported types; a Binary is accepted unless its subtype is old binary or encrypted.
     */
    private static boolean isSupported(Object child) {
        // A null value is always accepted.
        if (child == null) {
            return true;
        }

        if (child instanceof Binary) {
            // A Binary is judged by its subtype byte alone. Every subtype except old binary and
            // encrypted is accepted.
            return isStorableSubtype(((Binary) child).getType());
        }

        // Matching is by exact class, so a subclass of a supported type is rejected.
        return supportedTypes.contains(child.getClass());
    }

    private static boolean isStorableSubtype(byte byteCode) {
        return byteCode != BsonBinarySubType.OLD_BINARY.getValue()
                && byteCode != BsonBinarySubType.ENCRYPTED.getValue();
    }

    private static String typeError(Object child, QueryTarget target) {
        FieldType fieldType = JsonDocumentReader.typeOf(child);
        // A Binary is named by its subtype so the message tells which subtype was refused.
        String kind = child instanceof Binary
                ? "Binary subtype " + subtypeHex((Binary) child)
                : fieldType.getDescription();

        return valueErrorFormat.formatted(kind, target.label());
    }

    /**
     * Renders the Binary subtype byte as two hexadecimal digits.
     *
     * @param binary the Binary whose subtype to name
     * @return the subtype byte as two hexadecimal digits, in {@code 00} through {@code ff}
     */
    private static String subtypeHex(Binary binary) {
        // A negative byte prints as its unsigned value, so -1 gives "ff" and 6 gives "06".
        return String.format("%02x", binary.getType());
    }

}
