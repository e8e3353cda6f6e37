/*
 * Lists tables through JDBC metadata and attaches each table's columns as ColumnSpec values.
 * findTables runs getTables, and for each row it reads the catalog, schema and name, then calls
 * columns for a getColumns query before building a TableMetadata. openTables reads the whole list
 * up front and hands it out through a MetadataCursor. columnsOf describes the columns of a query
 * result instead. In findTables, a SQLException from either query becomes a QueryException.
 */
package t3.veltavio.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.veltavio.QueryException;
import t3.veltavio.column.ColumnSpec;
import t3.veltavio.column.ColumnType;

/**
 * Reads tables and their columns from a SQL server's JDBC metadata.
 */
public class MetadataReader {

    private static final String[] TABLE_TYPES = { "TABLE", "VIEW" };

    private final Connection connection;

    public MetadataReader(Connection connection) {
        this.connection = connection;
    }

    /** Tables whose names match (null matches any); types null means tables and views. */
    public List<TableMetadata> findTables(String catalog, String schema, String name, String[] types) {
        List<TableMetadata> tables = new ArrayList<>();
        try {
            DatabaseMetaData meta = connection.getMetaData();
            // The driver's result set is closed by try-with-resources even when a column query
            // inside the loop throws.
            try (ResultSet rs = meta.getTables(catalog, schema, name, types == null ? TABLE_TYPES : types)) {
                while (rs.next()) {
                    String c = rs.getString("TABLE_CAT");
                    String s = rs.getString("TABLE_SCHEM");
                    String n = rs.getString("TABLE_NAME");
                    tables.add(new TableMetadata(c, s, n, columns(meta, c, s, n)));
                }
            }
        } catch (SQLException e) {
            throw new QueryException("Failed to read the tables of the SQL server", e);
        }
        return tables;
    }

    private static List<ColumnSpec> columns(DatabaseMetaData meta, String catalog, String schema, String table) throws SQLException {
        List<ColumnSpec> columns = new ArrayList<>();
        try (ResultSet rs = meta.getColumns(catalog, schema, table, null)) {
            while (rs.next()) {
                // getColumns treats the table name as a LIKE pattern, so "_" or "%" in a name can
                // match other tables; rows of another table or schema are skipped, and
                // Objects.equals lets a null schema match a null TABLE_SCHEM.
                if (!table.equals(rs.getString("TABLE_NAME")) || !Objects.equals(schema, rs.getString("TABLE_SCHEM"))) {
                    continue;
                }
                // Only columnNoNulls counts as not nullable, so columnNullableUnknown is reported
                // as nullable.
                columns.add(new ColumnSpec(rs.getString("COLUMN_NAME"),
                        ColumnType.fromJdbc(rs.getInt("DATA_TYPE"), rs.getString("TYPE_NAME")), rs.getString("TYPE_NAME"),
                        rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
            }
        }
        return columns;
    }

    /** The tables of a catalog (database), read one by one. */
    public MetadataCursor<TableMetadata> openTables(String catalog) {
        // Every table and its columns are read here, before the first next; the cursor's close has
        // nothing to release.
        List<TableMetadata> tables = findTables(catalog, null, null, new String[] { "TABLE" });
        java.util.Iterator<TableMetadata> it = tables.iterator();
        return new MetadataCursor<>(() -> it.hasNext() ? it.next() : null, () -> {
        });
    }

    /** The columns of a query result. */
    public static List<ColumnSpec> columnsOf(ResultSetMetaData meta) throws SQLException {
        List<ColumnSpec> columns = new ArrayList<>();
        // Result set columns are numbered from 1, and the label is used so a column alias shows
        // instead of the underlying name.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            columns.add(new ColumnSpec(meta.getColumnLabel(i), ColumnType.fromJdbc(meta.getColumnType(i), meta.getColumnTypeName(i)),
                    meta.getColumnTypeName(i), meta.isNullable(i) != ResultSetMetaData.columnNoNulls));
        }
        return columns;
    }
}
