package app.utils;

/**
 * How a field is written into a query text: its value alone, or "full.path" : value.
 */
public enum FieldFormat {
	/**
	 * The value alone, as in 5 rather than "a.b" : 5.
	 */
	FIELD_VALUE_ONLY,
	FIELD_WITH_FULL_PATHNAME
}
