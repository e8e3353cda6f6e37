package t3.veltavio.column;

/**
 * One column of a SQL table or query result.
 */
public final class ColumnSpec {

    private final String name;
    /**
     * The kind the migration reads the value as.
     */
    private final ColumnType type;
    private final String typeName;
    private final boolean nullable;

    public ColumnSpec(String name, ColumnType type, String typeName, boolean nullable) {
        this.name = name;
        this.type = type;
        this.typeName = typeName;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public ColumnType getType() {
        return type;
    }

    /** The server's own name of the column type, e.g. "varchar". */
    public String getTypeName() {
        return typeName;
    }

    /**
     * False only when the server says the column allows no nulls. Unknown counts as nullable.
     */
    public boolean isNullable() {
        return nullable;
    }
}
