/*
 * Field is one node of the schema tree built from the analysed documents. Each add counts the
 * value, classifies its class into a FieldType, and passes it to the counter for that type,
 * creating the counter on first sight. Object and array counters create child Fields, so nested
 * documents and array elements grow the tree recursively. All numeric kinds share one NumericGroup
 * stored under NUMBER. presence relates this field's count to its parent counter's count.
 */
package t3.schema.model;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.document.FieldType;

/**
 * One field of the analysed documents: how often it is present among its parent's values and
 * which types its values have.
 */
public class Field {

    private final String name;
    private final FieldTypeCount parent;
    /**
     * A LinkedHashMap, so types are listed in the order they were first seen.
     */
    private final Map<FieldType, FieldTypeCount> types = new LinkedHashMap<>();
    /**
     * Counts every value added, nulls included, so presence and type frequencies share one
     * denominator.
     */
    private long count;

    Field(String name, FieldTypeCount parent) {
        this.name = name;
        this.parent = parent;
    }

    /** The field that stands for the analysed documents themselves. */
    static Field root() {
        return new Field("", null);
    }

    public String name() {
        return name;
    }

    public long count() {
        return count;
    }

    /** Share of the parent's values in which this field is present, from 0 to 1. */
    public double presence() {
        // Only the root has no parent, and it is present in every analysed document.
        if (parent == null) {
            return 1;
        }
        // Array elements are counted against all elements rather than against the arrays.
        long total = parent instanceof ArrayType array ? elementTotal(array) : parent.count();
        return total == 0 ? 0 : (double) count / total;
    }

    private long elementTotal(ArrayType array) {
        // Rebuilds the total element count from the average. The rounding absorbs floating-point
        // error from the division in avgLength.
        return Math.round(array.avgLength() * array.count());
    }

    public Collection<FieldTypeCount> types() {
        return types.values();
    }

    /** The object type of the documents; only the root field has one for sure. */
    public ObjectType objectType() {
        // Returns null when no embedded-document value was ever added to this field.
        return (ObjectType) types.get(FieldType.OBJECT);
    }

    void add(Object value) {
        count++;
        FieldType type = typeOf(value);
        switch (type) {
            // ObjectType.add and ArrayType.add call add on child Fields, which is where the
            // recursion happens.
            case OBJECT -> types.computeIfAbsent(type, t -> new ObjectType(this)).add(value);
            case ARRAY -> types.computeIfAbsent(type, t -> new ArrayType(this)).add(value);
            // Integer, long, decimal and other numbers all go to one NUMBER entry, which keeps the
            // count of each kind. A field holding both ints and longs therefore shows one numeric
            // type.
            case NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL ->
                ((NumericGroup) types.computeIfAbsent(FieldType.NUMBER, t -> new NumericGroup(this))).add(type, value);
            default -> types.computeIfAbsent(type, t -> new FieldTypeCount(t, this)).add(value);
        }
    }

    /**
     * The checks run in order and the first match wins. Integer and Long must come before the
     * general Number test. CodeWithScope, a subclass of Code, must come before Code.
     */
    static FieldType typeOf(Object value) {
        if (value == null) return FieldType.NULL;
        if (value instanceof Document) return FieldType.OBJECT;
        if (value instanceof List) return FieldType.ARRAY;
        if (value instanceof String) return FieldType.STRING;
        if (value instanceof Integer) return FieldType.NUMBER_INT;
        if (value instanceof Long) return FieldType.NUMBER_LONG;
        if (value instanceof Decimal128) return FieldType.NUMBER_DECIMAL;
        if (value instanceof Number) return FieldType.NUMBER;
        if (value instanceof Boolean) return FieldType.BOOLEAN;
        if (value instanceof Date) return FieldType.DATE;
        if (value instanceof BsonTimestamp) return FieldType.TIMESTAMP;
        if (value instanceof ObjectId) return FieldType.OBJECT_ID;
        if (value instanceof UUID) return FieldType.UUID;
        if (value instanceof Binary) return FieldType.BINARY;
        if (value instanceof java.util.regex.Pattern || value instanceof org.bson.BsonRegularExpression) return FieldType.REGEX;
        if (value instanceof CodeWithScope) return FieldType.CODE_WITH_SCOPE;
        if (value instanceof Code) return FieldType.CODE;
        if (value instanceof Symbol) return FieldType.SYMBOL;
        if (value instanceof MinKey) return FieldType.MIN_KEY;
        if (value instanceof MaxKey) return FieldType.MAX_KEY;
        // Any class not listed yields UNKNOWN rather than an exception, so unusual values are
        // still counted.
        return FieldType.UNKNOWN;
    }
}
