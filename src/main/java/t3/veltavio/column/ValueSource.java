package t3.veltavio.column;

/**
 * A SQL value to be read as the kind its column holds; each method gives the converted value.
 */
public interface ValueSource {

    /**
     * Each method gives the value converted to that kind.
     */
    Object asString();

    Object asInteger();

    Object asBytes();

    Object asDate();

    Object asDouble();

    Object asBoolean();

    Object asLong();

    Object asJson();

    Object asDecimal();

    /** Reads the value by the kind of its column. */
    static Object read(ValueSource source, ColumnType type) {
        // The switch has no default, so a new ColumnType without a case here does not compile.
        return switch (type) {
            case BOOL -> source.asBoolean();
            case BYTES -> source.asBytes();
            case DECIMAL -> source.asDecimal();
            case DOUBLE -> source.asDouble();
            case INT32 -> source.asInteger();
            case INT64 -> source.asLong();
            case JSON -> source.asJson();
            case STRING -> source.asString();
            case TIMESTAMP -> source.asDate();
        };
    }
}
