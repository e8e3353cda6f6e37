package app.utils;

/**
 * How a JSON writer writes a field: name and value, the full dotted path of the field and its
 * value, or the value alone.
 */
public enum IncompatibleMessages {
	/**
	 * NONE writes the field's name together with its value.
	 */
	NONE,
	FIELD_WITH_FULL_PATHNAME,
	FIELD_VALUE_ONLY
}
