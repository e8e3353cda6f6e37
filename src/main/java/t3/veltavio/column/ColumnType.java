package t3.veltavio.column;

import java.sql.Types;

/**
 * The kind of value a SQL column holds, as the migration reads it.
 */
public enum ColumnType {
    BOOL, BYTES, DECIMAL, DOUBLE, INT32, INT64, JSON, STRING, TIMESTAMP;

    /** The kind for a JDBC type code and the server's type name. */
    public static ColumnType fromJdbc(int jdbcType, String typeName) {
        // Lowercased in the root locale, so JSON and JSONB match in any locale. A null name
        // matches nothing.
        String name = typeName == null ? "" : typeName.toLowerCase(java.util.Locale.ROOT);
        // Checked before the JDBC code, so a json column reads as JSON whatever its code.
        if (name.equals("json") || name.equals("jsonb")) {
            return JSON;
        }
        return switch (jdbcType) {
            case Types.BIT, Types.BOOLEAN -> BOOL;
            case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB -> BYTES;
            case Types.DECIMAL, Types.NUMERIC -> DECIMAL;
            // FLOAT and REAL are read as doubles too.
            case Types.DOUBLE, Types.FLOAT, Types.REAL -> DOUBLE;
            case Types.TINYINT, Types.SMALLINT, Types.INTEGER -> INT32;
            case Types.BIGINT -> INT64;
            // Dates and times without a date part are read as timestamps too.
            case Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE, Types.TIME_WITH_TIMEZONE -> TIMESTAMP;
            // Every other code, text types included, reads as a string.
            default -> STRING;
        };
    }
}
