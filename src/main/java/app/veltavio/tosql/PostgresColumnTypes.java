/*
 * Maps each kind of value to a PostgreSQL column type. Each call creates a new ColumnDefinition
 * for the format given at construction.
 */
package app.veltavio.tosql;

import app.veltavio.SqlFormat;

/**
 * Column types of PostgreSQL.
 */
class PostgresColumnTypes implements SqlTypeMapping {
	final SqlFormat sqlType;

	PostgresColumnTypes(SqlFormat sqlType) {
		this.sqlType = sqlType;
	}

	@Override
	public ColumnDefinition textType() {
		return new ColumnDefinition(sqlType, "TEXT");
	}

	@Override
	public ColumnDefinition booleanType() {
		return new ColumnDefinition(sqlType, "BOOLEAN");
	}

	@Override
	public ColumnDefinition binaryType() {
		return new ColumnDefinition(sqlType, "BYTEA");
	}

	@Override
	public ColumnDefinition objectIdType() {
		// Twenty-four characters fit an ObjectId in hex form.
		return new ColumnDefinition(sqlType, "CHAR(24)");
	}

	@Override
	public ColumnDefinition timestampType() {
		// Precision 3 stores milliseconds.
		return new ColumnDefinition(sqlType, "TIMESTAMP(3)");
	}

	@Override
	public ColumnDefinition doubleType() {
		// PostgreSQL's 8-byte floating-point type.
		return new ColumnDefinition(sqlType, "DOUBLE PRECISION");
	}

	@Override
	public ColumnDefinition intType() {
		return new ColumnDefinition(sqlType, "INTEGER");
	}

	@Override
	public ColumnDefinition jsonType() {
		// JSON goes to the binary JSONB type; the label adds "(JSON)" to mark the column's
		// purpose.
		return new ColumnDefinition(sqlType, "JSONB", "JSONB (JSON)");
	}

	@Override
	public ColumnDefinition longType() {
		return new ColumnDefinition(sqlType, "BIGINT");
	}
}
