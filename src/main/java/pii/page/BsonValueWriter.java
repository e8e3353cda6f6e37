/*
 * Converts one scanned value, either a Java scalar or a BSON driver type, into a single JSON
 * scalar on a Gson stream and reports whether that value was written in full. writeSafely is the
 * entry point: it passes the value to writeValue, which tries the text, primitive and special-text
 * forms in that order. Strings are cut to the configured code-point limit and have lone surrogates
 * replaced. Numbers, dates, instants and standard UUIDs get fixed JSON forms, and anything else
 * becomes null. A false result tells the caller the written form is partial or lossy.
 */
package pii.page;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import org.bson.BsonBinarySubType;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;
import org.pmw.tinylog.Logger;

/**
 * Safe JSON scalar conversion for Extended JSON values.
 *
 * <p>Values without a safe scalar form are written as {@code null}.
 */
final class BsonValueWriter {
    /**
     * A standard UUID binary holds exactly two longs, so any other length is rejected.
     */
    private static final int UUID_BYTES = 16;
    /**
     * Long.MAX_VALUE rounds up to 2^63 as a double, so isWholeLong needs a strict comparison to
     * keep the cast in range; for example 9.3e18 fails it and is written as a double.
     */
    private static final double LONG_MAX_AS_DOUBLE = Long.MAX_VALUE;
    /**
     * These types are written as null but still count as complete, while an unknown type also
     * becomes null but returns false.
     */
    private static final Set<Class<?>> NON_CONVERTIBLE_TYPES = Set.of(
            ObjectId.class, BsonTimestamp.class, MinKey.class, MaxKey.class, BsonUndefined.class);

    private final ScanSettings valueLimits;
    /**
     * Set by the first failure and never reset, so later failures on this instance are not logged.
     */
    private boolean loggedFailure;

    /** Takes the limits that bound string length. */
    BsonValueWriter(ScanSettings valueLimits) {
        this.valueLimits = valueLimits;
    }

    /** Catches conversion bugs at the one scalar writer boundary. */
    boolean writeSafely(JsonWriter writer, Object value) throws IOException {
        try {
            return writeValue(writer, value);
        } catch (RuntimeException e) {
            // The null stands in for the value so the JSON stays well formed, and false lets the
            // caller defer the value.
            logFailure(e);
            writer.nullValue();
            return false;
        }
    }

    /** Logs the first conversion failure only, by exception class. */
    private void logFailure(RuntimeException e) {
        if (!loggedFailure) {
            loggedFailure = true;
            Logger.debug("PII scan value conversion failed: {}", e.getClass().getName());
        }
    }

    /** Adapts one Extended JSON value to Gson's streaming writer. */
    private boolean writeValue(JsonWriter writer, Object value) throws IOException {
        // Only the code text is written and the scope is dropped, so the result is always false
        // even when the code fits.
        if (value instanceof CodeWithScope code) {
            writeString(writer, code.getCode());
            return false;
        }
        String text = asText(value);
        if (text != null) {
            return writeString(writer, text);
        }
        // writePrimitive returns true only when it handled the value; otherwise writeSpecial
        // writes text or null and decides the result.
        return writePrimitive(writer, value) || writeSpecial(writer, value);
    }

    private static String asText(Object value) {
        if (value instanceof String s) {
            return s;
        }
        if (value instanceof Character c) {
            return c.toString();
        }
        if (value instanceof Symbol symbol) {
            return symbol.getSymbol();
        }
        if (value instanceof Code code) {
            return code.getCode();
        }
        return null;
    }

    private boolean writeString(JsonWriter writer, String value) throws IOException {
        // Example: with a limit of 3 code points, "abcdef" gives offset 3, so "abc" is written and
        // complete is false.
        int offset = UnicodeSanitizer.offsetOfCodePoints(value, valueLimits.maxStringLength());
        boolean complete = offset == value.length();
        String bounded = complete ? value : value.substring(0, offset);
        String safe = UnicodeSanitizer.replaceLoneSurrogates(bounded);
        writer.value(safe);
        // The reference comparison holds only when replaceLoneSurrogates returned its input
        // unchanged, meaning no surrogate was replaced.
        return complete && safe == value;
    }

    private static boolean writePrimitive(JsonWriter writer, Object value) throws IOException {
        if (value instanceof Integer i) {
            writer.value(i.longValue());
        } else if (value instanceof Long l) {
            writer.value(l.longValue());
        } else if (value instanceof Boolean b) {
            writer.value(b.booleanValue());
        } else if (value instanceof Double d) {
            writeDouble(writer, d);
        } else if (value instanceof Decimal128 d) {
            writeDecimal(writer, d);
        } else {
            return false;
        }
        return true;
    }

    private static void writeDouble(JsonWriter writer, double value) throws IOException {
        // Whole values such as 3.0 are written as 3, while NaN and the infinities become null.
        if (isWholeLong(value)) {
            writer.value((long) value);
        } else if (Double.isFinite(value)) {
            writer.value(value);
        } else {
            writer.nullValue();
        }
    }

    private static boolean isWholeLong(double value) {
        return value == Math.rint(value) && Math.abs(value) < LONG_MAX_AS_DOUBLE;
    }

    private static void writeDecimal(JsonWriter writer, Decimal128 value) throws IOException {
        if (value.isNaN() || value.isInfinite()) {
            writer.nullValue();
        } else {
            // Written as a JSON string in plain notation, so 1E+3 appears as "1000" and keeps its
            // full precision.
            writer.value(toPlainText(value));
        }
    }

    /** Falls back to zero when the value has no BigDecimal form. */
    private static String toPlainText(Decimal128 value) {
        try {
            // A value that bigDecimalValue rejects with ArithmeticException is written as "0".
            return value.bigDecimalValue().toPlainString();
        } catch (ArithmeticException e) {
            return BigDecimal.ZERO.toPlainString();
        }
    }

    private static boolean writeSpecial(JsonWriter writer, Object value) throws IOException {
        String text = asSpecialText(value);
        if (text != null) {
            writer.value(text);
            return true;
        }
        writer.nullValue();
        // A null value or a listed type counts as fully written; for any other unhandled type,
        // null is written and false is returned.
        return value == null || NON_CONVERTIBLE_TYPES.contains(value.getClass());
    }

    private static String asSpecialText(Object value) {
        if (value instanceof Date date) {
            // The epoch milliseconds are formatted as UTC ISO-8601 text, so 0 gives
            // "1970-01-01T00:00:00Z".
            return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(date.getTime()));
        }
        if (value instanceof Instant instant) {
            return DateTimeFormatter.ISO_INSTANT.format(instant);
        }
        if (value instanceof UUID uuid) {
            return uuid.toString();
        }
        if (value instanceof Binary binary) {
            return uuidText(binary);
        }
        return null;
    }

    private static String uuidText(Binary binary) {
        byte[] bytes = binary.getData();
        // Other subtypes and lengths return null, so the binary falls through to writeSpecial's
        // null path; Binary is not in the listed types, so that path returns false.
        if (binary.getType() != BsonBinarySubType.UUID_STANDARD.getValue() || bytes.length != UUID_BYTES) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // ByteBuffer reads big-endian, so the first eight bytes form the most significant half.
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }
}
