/*
 * Copies the documents a filter matches from a MongoDB collection into a newly created SQL table.
 * migrateCollection loads all matching documents into memory, and columnsFor reads them once to
 * pick one column kind per top-level field by merging the kinds of that field's values. column
 * turns each kind into DDL through the format's type mapping. A second pass then inserts the rows
 * in batches, and bind writes each value by its column's kind, so the kinds chosen in the first
 * pass decide how every value is bound.
 */
package app.veltavio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;

import com.mongodb.client.MongoCollection;

import app.veltavio.tosql.ColumnDefinition;
import app.veltavio.tosql.SqlTypeMapping;

/**
 * Copies a MongoDB collection into a SQL table: one row per document, one column per top-level
 * field. Nested documents and arrays are stored as JSON text; a field whose values have
 * different types gets a text column.
 */
public final class MongoToSqlMigration {

    /**
     * Rows sent per executeBatch call; progress is reported after each full batch and once more
     * for the rest, so 1,234 documents report 500, 1000 and 1234.
     */
    private static final int BATCH = 500;
    /**
     * Relaxed mode writes numbers and strings as plain JSON and other BSON types as $-prefixed
     * wrappers such as $oid.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private enum Kind {
        TEXT, BOOLEAN, INT, LONG, DOUBLE, TIMESTAMP, OBJECT_ID, BINARY, JSON
    }

    private MongoToSqlMigration() {
    }

    /** The column kind for one value; null values have none. */
    private static Kind kindOf(Object value) {
        // A null has no kind, so merge keeps the kind of the field's other values.
        if (value == null) {
            return null;
        }
        // Decimal128 goes into text so that none of its digits are lost; bind writes it with
        // toPlainString, so 1E+3 is stored as "1000".
        if (value instanceof String || value instanceof Decimal128) {
            return Kind.TEXT;
        }
        if (value instanceof Boolean) {
            return Kind.BOOLEAN;
        }
        if (value instanceof Integer) {
            return Kind.INT;
        }
        if (value instanceof Long) {
            return Kind.LONG;
        }
        if (value instanceof Double) {
            return Kind.DOUBLE;
        }
        if (value instanceof Date) {
            return Kind.TIMESTAMP;
        }
        if (value instanceof ObjectId) {
            return Kind.OBJECT_ID;
        }
        if (value instanceof Binary || value instanceof byte[]) {
            return Kind.BINARY;
        }
        if (value instanceof Document || value instanceof List) {
            return Kind.JSON;
        }
        // Any other driver value, such as a BsonTimestamp or Code, falls back to text and is bound
        // through String.valueOf.
        return Kind.TEXT;
    }

    /**
     * An INT and a LONG give LONG, and any other two different numeric kinds give DOUBLE. Every
     * other mix gives TEXT, which then absorbs all later kinds: Integer 5, then Double 2.5, then a
     * String gives INT, then DOUBLE, then TEXT.
     */
    private static Kind merge(Kind a, Kind b) {
        if (a == null) {
            return b;
        }
        if (b == null || a == b) {
            return a;
        }
        if ((a == Kind.INT && b == Kind.LONG) || (a == Kind.LONG && b == Kind.INT)) {
            return Kind.LONG;
        }
        if ((a == Kind.INT || a == Kind.LONG || a == Kind.DOUBLE) && (b == Kind.INT || b == Kind.LONG || b == Kind.DOUBLE)) {
            return Kind.DOUBLE;
        }
        return Kind.TEXT;
    }

    /**
     * kind is never null here, because columnsFor replaces null kinds before this is called; TEXT
     * reaches the default branch.
     */
    private static ColumnDefinition column(SqlTypeMapping types, Kind kind) {
        return switch (kind) {
            case BOOLEAN -> types.booleanType();
            case INT -> types.intType();
            case LONG -> types.longType();
            case DOUBLE -> types.doubleType();
            case TIMESTAMP -> types.timestampType();
            case OBJECT_ID -> types.objectIdType();
            case BINARY -> types.binaryType();
            case JSON -> types.jsonType();
            default -> types.textType();
        };
    }

    /** The columns the documents need, in the order the fields first appear. */
    static Map<String, Kind> columnsFor(Iterable<Document> documents) {
        // Insertion order fixes the column order in both the CREATE TABLE and the INSERT
        // statements.
        Map<String, Kind> columns = new LinkedHashMap<>();
        for (Document document : documents) {
            for (Map.Entry<String, Object> field : document.entrySet()) {
                columns.put(field.getKey(), merge(columns.get(field.getKey()), kindOf(field.getValue())));
            }
        }
        // A field that is null in every document still gets a column, typed as text.
        columns.replaceAll((k, v) -> v == null ? Kind.TEXT : v);
        return columns;
    }

    /**
     * Creates the table and copies the documents the filter matches (all when null); returns the
     * number of rows written.
     */
    public static long migrateCollection(MongoCollection<Document> source, Bson filter, Connection sql, SqlFormat format,
            String table, LongConsumer progress) {
        // The whole result is held in memory because it is read twice: once for the columns and
        // once for the rows.
        List<Document> documents = (filter == null ? source.find() : source.find(filter)).into(new ArrayList<>());
        Map<String, Kind> columns = columnsFor(documents);
        SqlTypeMapping types = format.getTypeMapping();
        List<String> names = new ArrayList<>(columns.keySet());
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(format.quote(table)).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(format.quote(table)).append(" (");
        StringBuilder marks = new StringBuilder();
        // One loop builds the DDL, the insert column list and the placeholders, so parameter i + 1
        // always matches column i; for fields _id and name it gives INSERT INTO t (_id, name)
        // VALUES (?, ?).
        for (int i = 0; i < names.size(); i++) {
            String sep = i == 0 ? "" : ", ";
            ddl.append(sep).append(format.quote(names.get(i))).append(' ').append(column(types, columns.get(names.get(i))).getDdl());
            insert.append(sep).append(format.quote(names.get(i)));
            marks.append(sep).append('?');
        }
        ddl.append(')');
        insert.append(") VALUES (").append(marks).append(')');
        // A failure, for example when the table already exists, is rethrown as a QueryException
        // carrying the stage and the statement text.
        try (Statement statement = sql.createStatement()) {
            statement.execute(ddl.toString());
        } catch (SQLException e) {
            throw new QueryException("table creation", ddl.toString(), e);
        }
        long written = 0;
        try (PreparedStatement statement = sql.prepareStatement(insert.toString())) {
            int pending = 0;
            for (Document document : documents) {
                for (int i = 0; i < names.size(); i++) {
                    // A field that a document lacks comes back as null and is bound as SQL NULL.
                    bind(statement, i + 1, document.get(names.get(i)), columns.get(names.get(i)), format);
                }
                statement.addBatch();
                if (++pending == BATCH) {
                    statement.executeBatch();
                    written += pending;
                    pending = 0;
                    if (progress != null) {
                        progress.accept(written);
                    }
                }
            }
            // Sends the last, partial batch, which was not flushed inside the loop.
            if (pending > 0) {
                statement.executeBatch();
                written += pending;
                if (progress != null) {
                    progress.accept(written);
                }
            }
        } catch (SQLException e) {
            throw new QueryException("insert", insert.toString(), e);
        }
        return written;
    }

    private static void bind(PreparedStatement statement, int index, Object value, Kind kind, SqlFormat format) throws SQLException {
        if (value == null) {
            statement.setNull(index, Types.NULL);
            return;
        }
        // Merging guarantees that a value fits its column's kind. BOOLEAN columns hold only
        // Booleans. Numeric columns hold only Integers, Longs or Doubles, hence the Number casts.
        // Values of every other kind land in TEXT.
        switch (kind) {
            case BOOLEAN -> statement.setBoolean(index, (Boolean) value);
            case INT -> statement.setInt(index, ((Number) value).intValue());
            case LONG -> statement.setLong(index, ((Number) value).longValue());
            case DOUBLE -> statement.setDouble(index, ((Number) value).doubleValue());
            case TIMESTAMP -> statement.setTimestamp(index, new Timestamp(((Date) value).getTime()));
            case OBJECT_ID -> statement.setString(index, ((ObjectId) value).toHexString());
            case BINARY -> statement.setBytes(index, value instanceof Binary b ? b.getData() : (byte[]) value);
            case JSON -> {
                String json = json(value);
                // On PostgreSQL, setObject with Types.OTHER leaves the text untyped so that the
                // server can store it in the json column; other databases take it as a string.
                if (format.isPostgreSQL()) {
                    statement.setObject(index, json, Types.OTHER);
                } else {
                    statement.setString(index, json);
                }
            }
            // A text column can hold mixed kinds. Decimal128 is written as plain digits,
            // containers, dates and binaries as JSON, and the rest by toString, so a field holding
            // 5 and "x" stores "5" and "x".
            default -> statement.setString(index, value instanceof Decimal128 d ? d.bigDecimalValue().toPlainString()
                    : value instanceof Document || value instanceof List || value instanceof Date || value instanceof Binary
                            || value instanceof byte[] ? json(value) : String.valueOf(value));
        }
    }

    /** The value as JSON text: a document as it is, any other value without a wrapping document. */
    private static String json(Object value) {
        // toJson works only on documents, so a bare value is wrapped as {"v": ...} and the prefix
        // and the closing brace are stripped; the list [1, 2] becomes {"v": [1, 2]} and then "[1,
        // 2]".
        return value instanceof Document d ? d.toJson(JSON)
                : new Document("v", value).toJson(JSON).replaceFirst("^\\{\\s*\"v\"\\s*:\\s*", "").replaceFirst("\\}$", "");
    }
}
