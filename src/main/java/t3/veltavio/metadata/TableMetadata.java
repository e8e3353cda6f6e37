/*
 * Holds a table's catalog, schema and name with its columns as findTables builds them, and the
 * getters return the same values. The constructor stores the column list it is given without
 * making a copy.
 */
package t3.veltavio.metadata;

import java.util.List;

import t3.veltavio.column.ColumnSpec;

/**
 * A SQL table: its catalog, schema and name, and its columns in order.
 */
public final class TableMetadata {

    /**
     * Catalog and schema hold whatever TABLE_CAT and TABLE_SCHEM gave, which can be null.
     */
    private final String catalog;
    private final String schema;
    private final String name;
    private final List<ColumnSpec> columns;

    public TableMetadata(String catalog, String schema, String name, List<ColumnSpec> columns) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.columns = columns;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public List<ColumnSpec> getColumns() {
        return columns;
    }
}
