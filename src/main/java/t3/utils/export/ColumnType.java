package t3.utils.export;

/**
 * The type a CSV column's values are imported as.
 */
public enum ColumnType {
    /**
     * AUTO guesses each value's type from its text.
     */
    AUTO, STRING, INT32, INT64, DOUBLE, DECIMAL, BOOLEAN, DATE, OBJECT_ID
}
