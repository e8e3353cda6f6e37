package t3.datacompare.model;

/**
 * Which fields of matched documents a comparison looks at.
 */
public enum FilterMode {
	/** Every field. */
	ALL_FIELDS,
	/** Only the fields of the specific-fields list. */
	SPECIFIC_FIELDS,
	/** Every field except those of the ignore list. */
	IGNORE_FIELDS
}
