/*
 * Maps each abstract column kind to an Oracle column type. Each method returns a new
 * ColumnDefinition tagged with the SQL format given at construction.
 */
package app.veltavio.tosql;

import app.veltavio.SqlFormat;

class OracleColumnTypes implements SqlTypeMapping {
	final SqlFormat sqlType;

	OracleColumnTypes(SqlFormat sqlType) {
		this.sqlType = sqlType;
	}

	@Override
	public ColumnDefinition textType() {
		return new ColumnDefinition(sqlType, "CLOB");
	}

	@Override
	public ColumnDefinition booleanType() {
		// A boolean is stored as a single character rather than a boolean column type.
		return new ColumnDefinition(sqlType, "CHAR(1)");
	}

	@Override
	public ColumnDefinition binaryType() {
		return new ColumnDefinition(sqlType, "BLOB");
	}

	@Override
	public ColumnDefinition objectIdType() {
		return new ColumnDefinition(sqlType, "RAW(12)");
	}

	@Override
	public ColumnDefinition timestampType() {
		return new ColumnDefinition(sqlType, "TIMESTAMP");
	}

	@Override
	public ColumnDefinition doubleType() {
		return new ColumnDefinition(sqlType, "BINARY_DOUBLE");
	}

	@Override
	public ColumnDefinition intType() {
		// Ten whole digits hold any Java int, since 2147483647 has ten digits.
		return new ColumnDefinition(sqlType, "NUMBER(10,0)");
	}

	@Override
	public ColumnDefinition jsonType() {
		return new ColumnDefinition(sqlType, "CLOB", "CLOB (JSON)");
	}

	@Override
	public ColumnDefinition longType() {
		// Nineteen whole digits hold any Java long, since 9223372036854775807 has nineteen digits.
		return new ColumnDefinition(sqlType, "NUMBER(19,0)");
	}

}
