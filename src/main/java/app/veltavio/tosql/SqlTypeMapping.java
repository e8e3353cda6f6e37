/*
 * Declares one ColumnDefinition getter per kind of value, and forFormat picks the implementation
 * for a server kind.
 */
package app.veltavio.tosql;

import app.veltavio.SqlFormat;

/**
 * The column types of one kind of SQL server for each kind of value.
 */
public interface SqlTypeMapping {

    ColumnDefinition textType();

    ColumnDefinition booleanType();

    ColumnDefinition binaryType();

    ColumnDefinition objectIdType();

    ColumnDefinition timestampType();

    ColumnDefinition doubleType();

    ColumnDefinition intType();

    ColumnDefinition jsonType();

    ColumnDefinition longType();

    static SqlTypeMapping forFormat(SqlFormat format) {
        // Oracle, MySQL and PostgreSQL have their own mappings; MSSQL, DB2, Sybase and H2 all take
        // the default branch.
        return switch (format) {
            case ORACLE -> new OracleColumnTypes(format);
            case MYSQL -> new MySqlColumnTypes(format);
            case POSTGRESQL -> new PostgresColumnTypes(format);
            default -> new H2ColumnTypes(format);
        };
    }
}
