/*
 * Streams a SQL query's result set into a MongoDB collection in batches of BATCH documents.
 * migrateTable reads a table's metadata, builds a SELECT * over it and hands it to importQuery.
 * importQuery creates one ValueOwner per result column, turns each row into a Document through
 * them, and passes each full batch to flush. flush inserts the batch, empties the shared batch
 * list and reports the running total to the optional progress callback.
 */
package app.veltavio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongConsumer;

import org.bson.Document;

import com.mongodb.client.MongoCollection;

import t3.veltavio.column.ColumnSpec;
import t3.veltavio.column.ValueRecord;
import t3.veltavio.metadata.MetadataReader;
import t3.veltavio.metadata.TableMetadata;

/**
 * Copies SQL rows into a MongoDB collection, one document per row and one field per column, each
 * value converted to the BSON type its column maps to.
 */
public final class SqlToMongoMigration {

    /**
     * Serves both as the JDBC fetch size and as the number of documents in each insertMany call.
     */
    private static final int BATCH = 1000;

    private SqlToMongoMigration() {
    }

    /** Copies a whole table; returns the number of documents written. */
    public static long migrateTable(Connection sql, SqlFormat format, TableName table, MongoCollection<Document> target,
            LongConsumer progress) {
        TableMetadata metadata = MetadataUtils.getTable(new MetadataReader(sql), table);
        StringBuilder name = new StringBuilder();
        // Only PostgreSQL gets a schema prefix. For example, schema public and table Orders give
        // SELECT * FROM "public"."Orders", while other servers use only the quoted table name.
        if (metadata.getSchema() != null && format.isPostgreSQL()) {
            name.append(format.quote(metadata.getSchema())).append('.');
        }
        name.append(format.quote(metadata.getName()));
        return importQuery(sql, "SELECT * FROM " + name, target, progress);
    }

    /** Copies the rows of a query's result (SQL import); returns the number of documents written. */
    public static long importQuery(Connection sql, String query, MongoCollection<Document> target, LongConsumer progress) {
        try (PreparedStatement statement = sql.prepareStatement(query)) {
            statement.setFetchSize(BATCH);
            try (ResultSet rows = statement.executeQuery()) {
                List<ColumnSpec> columns = MetadataReader.columnsOf(rows.getMetaData());
                List<ValueOwner> fields = new ArrayList<>();
                for (ColumnSpec column : columns) {
                    fields.add(new ValueOwner(column, column.getName(),
                            MetadataUtils.mapFieldType(column, MetadataUtils.ALL_FIELD_TYPES)));
                }
                long written = 0;
                List<Document> batch = new ArrayList<>();
                while (rows.next()) {
                    Document document = new Document();
                    for (int i = 0; i < fields.size(); i++) {
                        // JDBC columns are 1-based, hence i + 1. A NULL converts to null, and the
                        // field is then left out of the document rather than stored as null.
                        Object value = fields.get(i).convert(new ValueRecord(rows, i + 1));
                        if (value != null) {
                            document.put(fields.get(i).getFieldName(), value);
                        }
                    }
                    batch.add(document);
                    if (batch.size() == BATCH) {
                        written += flush(target, batch, progress, written);
                    }
                }
                // Writes the last partial batch. For example, 2500 rows give flushes of 1000, 1000
                // and 500, with progress reports of 1000, 2000 and 2500. An empty result inserts
                // nothing and returns 0.
                written += flush(target, batch, progress, written);
                return written;
            }
        } catch (SQLException e) {
            throw new QueryException("query", query, e);
        }
    }

    private static long flush(MongoCollection<Document> target, List<Document> batch, LongConsumer progress, long before) {
        int n = batch.size();
        if (n > 0) {
            // Hands the driver a copy because the batch list is cleared and refilled right after
            // this call.
            target.insertMany(new ArrayList<>(batch));
            batch.clear();
            if (progress != null) {
                progress.accept(before + n);
            }
        }
        return n;
    }
}
