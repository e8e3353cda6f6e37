/*
 * Writes documents as an SQL script to the output's writer. Open optionally writes a CREATE TABLE
 * with one TEXT column per field. Write turns each document into an INSERT that names every field
 * and gives each value, looked up by dotted path, as a literal. Table and column names are always
 * double-quoted.
 */
package t3.utils.transfer.task.sink.target;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import org.bson.Document;

import app.utils.hex.JsonDocumentReader;
import t3.utils.document.DocumentAttribute;
import t3.utils.export.fields.ExportField;
import t3.utils.transfer.task.sink.source.TextOutput;

/**
 * Writes an SQL script: a CREATE TABLE for the fields and one INSERT per document. Text values
 * are written as quoted literals with quotes doubled; nested values as their JSON text.
 */
public final class SqlOutputTarget implements OutputTarget {

    private final String table;
    private final List<ExportField> fields;
    private final boolean createTable;
    private Writer out;

    public SqlOutputTarget(String table, List<ExportField> fields, boolean createTable) {
        this.table = table;
        this.fields = fields;
        this.createTable = createTable;
    }

    private static String name(String identifier) {
        // Inner double quotes are doubled, so the name my"col becomes "my""col".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    public void open(TextOutput source) throws IOException {
        out = source.getWriter();
        if (createTable) {
            StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(name(table)).append(" (");
            for (int i = 0; i < fields.size(); i++) {
                ddl.append(i == 0 ? "" : ", ").append(name(fields.get(i).getName())).append(" TEXT");
            }
            out.write(ddl.append(");\n").toString());
        }
    }

    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Boolean b) {
            return b ? "TRUE" : "FALSE";
        }
        // Only these number types are written unquoted; any other type, Decimal128 for instance,
        // takes the quoted text branch below.
        if (value instanceof Integer || value instanceof Long || value instanceof Double) {
            return value.toString();
        }
        if (value instanceof Date) {
            // Turns the ISO UTC text into a plain timestamp literal: the form
            // yyyy-MM-ddTHH:mm:ss.SSSZ becomes 'yyyy-MM-dd HH:mm:ss.SSS'.
            return "'" + FieldValues.text(value).replace('T', ' ').replace("Z", "") + "'";
        }
        return "'" + FieldValues.text(value).replace("'", "''") + "'";
    }

    @Override
    public void write(DocumentAttribute document) throws IOException {
        Document doc = JsonDocumentReader.toDocument(document);
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(name(table)).append(" (");
        StringBuilder values = new StringBuilder(" VALUES (");
        for (int i = 0; i < fields.size(); i++) {
            String sep = i == 0 ? "" : ", ";
            insert.append(sep).append(name(fields.get(i).getName()));
            // A missing field gives null from the lookup and is written as the literal NULL.
            values.append(sep).append(literal(FieldValues.get(doc, fields.get(i).getName())));
        }
        out.write(insert.append(")").append(values).append(");\n").toString());
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            // Only flushes, because the writer belongs to the TextOutput and is closed there.
            out.flush();
        }
    }

    @Override
    public String getDisplayString() {
        return "SQL";
    }
}
