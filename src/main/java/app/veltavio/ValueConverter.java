package app.veltavio;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.Binary;
import org.bson.types.Decimal128;

import com.google.gson.JsonElement;

import t3.utils.document.FieldType;
import t3.utils.json.JsonUtils;

/**
 * Turns a SQL value into the value of a MongoDB field of one type. Subclasses convert to their
 * target type; what they do not override is taken over as it is.
 */
public abstract class ValueConverter {

    /**
     * These defaults hand the value on unchanged; subclasses override the ones their target type
     * needs.
     */
    public Object fromString(String value) {
        return value;
    }

    public Object fromBoolean(Boolean value) {
        return value;
    }

    public Object fromBytes(byte[] value) {
        // Byte arrays are wrapped as BSON Binary; null stays null.
        return value == null ? null : new Binary(value);
    }

    public Object fromDate(Date value) {
        return value;
    }

    public Object fromDouble(Double value) {
        return value;
    }

    public Object fromInteger(Integer value) {
        return value;
    }

    public Object fromLong(Long value) {
        return value;
    }

    public Object fromJson(JsonElement element) {
        // JSON values are turned into plain values through JsonUtils rather than kept as Gson
        // elements.
        return element == null ? null : JsonUtils.toPlain(element);
    }

    public Object fromDecimal(BigDecimal value) {
        // BigDecimal becomes Decimal128, so the decimal value is not turned into a double.
        return value == null ? null : new Decimal128(value);
    }

    /**
     * The converter for a target field type: Date, Double and Decimal128 targets convert, every
     * other type (and "undefined", meaning as read) keeps the SQL value's own BSON type.
     */
    public static ValueConverter forType(FieldType type) {
        // A null type is handled like the default case: values keep the BSON type they were read
        // as.
        if (type == null) {
            return new BsonValueConverter();
        }
        // Only DATE, NUMBER and NUMBER_DECIMAL change the value's type.
        return switch (type) {
            case DATE -> new DateValueConverter();
            case NUMBER -> new DoubleConverter();
            case NUMBER_DECIMAL -> new Decimal128Converter();
            default -> new BsonValueConverter();
        };
    }
}
