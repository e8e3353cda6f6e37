/*
 * Maps each abstract column kind to an H2 column type. Each method returns a new ColumnDefinition
 * tagged with the SQL format given at construction, which is the only state the class keeps.
 */
package app.veltavio.tosql;

import app.veltavio.SqlFormat;

class H2ColumnTypes implements SqlTypeMapping {
	final SqlFormat sqlType;

	H2ColumnTypes(SqlFormat sqlType) {
		this.sqlType = sqlType;
	}

	@Override
	public ColumnDefinition textType() {
		return new ColumnDefinition(sqlType, "VARCHAR(32000)");
	}

	@Override
	public ColumnDefinition booleanType() {
		return new ColumnDefinition(sqlType, "BOOLEAN");
	}

	@Override
	public ColumnDefinition binaryType() {
		return new ColumnDefinition(sqlType, "VARBINARY(4000)");
	}

	@Override
	public ColumnDefinition objectIdType() {
		// An object id is kept as raw bytes, up to 12 of them.
		return new ColumnDefinition(sqlType, "VARBINARY(12)");
	}

	@Override
	public ColumnDefinition timestampType() {
		return new ColumnDefinition(sqlType, "TIMESTAMP");
	}

	@Override
	public ColumnDefinition doubleType() {
		return new ColumnDefinition(sqlType, "DOUBLE");
	}

	@Override
	public ColumnDefinition intType() {
		return new ColumnDefinition(sqlType, "INTEGER");
	}

	@Override
	public ColumnDefinition jsonType() {
		// JSON shares the text column's type; the extra label adds "(JSON)" so the two can be told
		// apart.
		return new ColumnDefinition(sqlType, "VARCHAR(32000)", "VARCHAR(32000) (JSON)");
	}

	@Override
	public ColumnDefinition longType() {
		return new ColumnDefinition(sqlType, "BIGINT");
	}

}
