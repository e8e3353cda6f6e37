/*
 * Gives the shared SqlType constants a second set of names; each field is the same instance as its
 * SqlType constant, so comparing types by identity still works.
 */
package t3.utils.sqlexport.types;

/**
 * The column types under their SQL names.
 */
public final class SqlTypes {

	public static final SqlType STRING = SqlType.STRING;
	public static final SqlType BOOLEAN = SqlType.BOOLEAN;
	public static final SqlType DOUBLE = SqlType.DOUBLE;
	public static final SqlType INTEGER = SqlType.INT32;
	public static final SqlType LONG = SqlType.INT64;
	public static final SqlType REAL = SqlType.DECIMAL128;
	public static final SqlType DATE = SqlType.DATE;

	private SqlTypes() {
	}
}
