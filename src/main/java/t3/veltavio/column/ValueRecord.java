package t3.veltavio.column;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import app.veltavio.QueryException;

/**
 * The value of one column in the current row of a result set, readable as each kind of value;
 * SQL NULL reads as null.
 */
public final class ValueRecord {

    private final ResultSet rows;
    /**
     * JDBC column index, counted from 1.
     */
    private final int column;

    public ValueRecord(ResultSet rows, int column) {
        this.rows = rows;
        this.column = column;
    }

    @FunctionalInterface
    private interface Read<T> {
        T read() throws SQLException;
    }

    /**
     * wasNull is asked after the getter because primitive getters give 0 or false for NULL. getInt
     * on NULL gives 0, which is returned as null.
     */
    private <T> T read(Read<T> read) {
        try {
            T value = read.read();
            return rows.wasNull() ? null : value;
        } catch (SQLException e) {
            // Wrapped unchecked with the column number, so readers need no SQLException handling.
            throw new QueryException("Failed to read column " + column, e);
        }
    }

    /** Whether the value is SQL NULL. */
    public boolean isNull() {
        // Reads the value once through getObject.
        return read(() -> rows.getObject(column)) == null;
    }

    public String getString() {
        return read(() -> rows.getString(column));
    }

    public Integer getInteger() {
        return read(() -> rows.getInt(column));
    }

    public Long getLong() {
        return read(() -> rows.getLong(column));
    }

    public Double getDouble() {
        return read(() -> rows.getDouble(column));
    }

    public Boolean getBoolean() {
        return read(() -> rows.getBoolean(column));
    }

    public byte[] getBytes() {
        return read(() -> rows.getBytes(column));
    }

    public BigDecimal getDecimal() {
        return read(() -> rows.getBigDecimal(column));
    }

    /** The value as a point in time; the column decides how a date without time is read. */
    public Date getDate(ColumnSpec field) {
        // Read with getTimestamp whatever the column type. Milliseconds are kept and finer parts
        // dropped.
        Timestamp timestamp = read(() -> rows.getTimestamp(column));
        return timestamp == null ? null : new Date(timestamp.getTime());
    }

    public JsonElement getJson() {
        String text = getString();
        // Parsed with Gson, so text that is not JSON throws from the parser.
        return text == null ? null : JsonParser.parseString(text);
    }
}
