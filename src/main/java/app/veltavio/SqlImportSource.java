package app.veltavio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bson.Document;

import t3.utils.export.ImportSource;
import t3.veltavio.column.ColumnSpec;
import t3.veltavio.column.ValueRecord;
import t3.veltavio.metadata.MetadataReader;

/**
 * The rows of a SQL query as documents: one field per column, typed as its column maps to BSON;
 * SQL NULL leaves the field out.
 */
public class SqlImportSource implements ImportSource {

    private final Callable<Connection> connection;
    private final String query;

    public SqlImportSource(Callable<Connection> connection, String query) {
        this.connection = connection;
        this.query = query;
    }

    @Override
    public Input open() throws java.io.IOException {
        try {
            Connection sql = connection.call();
            PreparedStatement statement = sql.prepareStatement(query);
            statement.setFetchSize(1000);
            ResultSet rows = statement.executeQuery();
            List<ValueOwner> fields = new ArrayList<>();
            for (ColumnSpec column : MetadataReader.columnsOf(rows.getMetaData())) {
                fields.add(new ValueOwner(column, column.getName(), MetadataUtils.mapFieldType(column, MetadataUtils.ALL_FIELD_TYPES)));
            }
            return new Input() {
                private long read;

                @Override
                public Document next() throws java.io.IOException {
                    try {
                        if (!rows.next()) {
                            return null;
                        }
                        read++;
                        Document document = new Document();
                        for (int i = 0; i < fields.size(); i++) {
                            Object value = fields.get(i).convert(new ValueRecord(rows, i + 1));
                            if (value != null) {
                                document.put(fields.get(i).getFieldName(), value);
                            }
                        }
                        return document;
                    } catch (SQLException e) {
                        throw new java.io.IOException(e);
                    }
                }

                @Override
                public long position() {
                    return read;
                }

                @Override
                public void close() throws java.io.IOException {
                    try {
                        rows.close();
                        statement.close();
                        sql.close();
                    } catch (SQLException e) {
                        throw new java.io.IOException(e);
                    }
                }
            };
        } catch (Exception e) {
            throw new java.io.IOException("Unable to execute query: " + e.getMessage() + "\n\n" + query, e);
        }
    }

    @Override
    public String getDisplayName() {
        return query;
    }
}
