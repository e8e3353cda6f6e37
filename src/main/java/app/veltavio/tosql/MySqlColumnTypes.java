/*
 * Maps each kind of value to a MySQL or MariaDB column type. Every call builds a new
 * ColumnDefinition tagged with the format passed to the constructor.
 */
package app.veltavio.tosql;

import app.veltavio.SqlFormat;

/**
 * Column types of MySQL and MariaDB.
 */
class MySqlColumnTypes implements SqlTypeMapping {
	final SqlFormat sqlType;

	MySqlColumnTypes(SqlFormat sqlType) {
		this.sqlType = sqlType;
	}

	@Override
	public ColumnDefinition textType() {
		// LONGTEXT rather than VARCHAR, so no length has to be declared.
		return new ColumnDefinition(sqlType, "LONGTEXT");
	}

	@Override
	public ColumnDefinition booleanType() {
		return new ColumnDefinition(sqlType, "BOOLEAN");
	}

	@Override
	public ColumnDefinition binaryType() {
		return new ColumnDefinition(sqlType, "LONGBLOB");
	}

	@Override
	public ColumnDefinition objectIdType() {
		// Holds the 24-character hex form of an ObjectId.
		return new ColumnDefinition(sqlType, "CHAR(24)");
	}

	@Override
	public ColumnDefinition timestampType() {
		// Three fractional digits keep milliseconds.
		return new ColumnDefinition(sqlType, "DATETIME(3)");
	}

	@Override
	public ColumnDefinition doubleType() {
		return new ColumnDefinition(sqlType, "DOUBLE");
	}

	@Override
	public ColumnDefinition intType() {
		return new ColumnDefinition(sqlType, "INT");
	}

	@Override
	public ColumnDefinition jsonType() {
		// Uses the same DDL as textType; only the label marks the column as JSON.
		return new ColumnDefinition(sqlType, "LONGTEXT", "LONGTEXT (JSON)");
	}

	@Override
	public ColumnDefinition longType() {
		return new ColumnDefinition(sqlType, "BIGINT");
	}
}
