package app.veltavio.tosql;

import app.veltavio.SqlFormat;

/**
 * The column type a kind of value is stored in: on one kind of server: the DDL type and the label shown for it.
 */
public final class ColumnDefinition {

    private final SqlFormat format;
    private final String ddl;
    private final String label;

    /**
     * Without a label, the DDL text is also shown as the label.
     */
    public ColumnDefinition(SqlFormat sqlType, String ddl) {
        this(sqlType, ddl, ddl);
    }

    public ColumnDefinition(SqlFormat sqlType, String ddl, String label) {
        this.format = sqlType;
        this.ddl = ddl;
        this.label = label;
    }

    /** The kind of server the type belongs to. */
    public SqlFormat getFormat() {
        return format;
    }

    /** The type as written in CREATE TABLE, e.g. "VARCHAR(32000)". */
    public String getDdl() {
        return ddl;
    }

    /**
     * Differs from the DDL only when given, as in "LONGTEXT (JSON)" for JSON columns.
     */
    public String getLabel() {
        return label;
    }
}
