package t3.utils.document;

/**
 * The type of a node in a document tree. The constant names are stored in saved view states
 * (XStream writes enum names), and the descriptions are what the dialogs show and what
 * fromString reads back.
 */
public enum FieldType {
	/**
	 * Renaming a constant breaks saved view states. Changing a description breaks fromString on
	 * maps written by toMap.
	 */
	STRING("String"),
	NUMBER("Double"),
	NUMBER_INT("Int32"),
	NUMBER_LONG("Int64"),
	NUMBER_DECIMAL("Decimal128"),
	BOOLEAN("Boolean"),
	DATE("Date"),
	TIMESTAMP("Timestamp"),
	OBJECT_ID("ObjectId"),
	BINARY("Binary"),
	UUID("UUID"),
	LUUID("Legacy UUID"),
	CSUUID("C# Legacy UUID"),
	JUUID("Java Legacy UUID"),
	PYUUID("Python Legacy UUID"),
	REGEX("Regular Expression"),
	CODE("Code"),
	CODE_WITH_SCOPE("Code with Scope"),
	SYMBOL("Symbol"),
	NULL("Null"),
	UNDEFINED("Undefined"),
	MIN_KEY("MinKey"),
	MAX_KEY("MaxKey"),
	DBREF("DBRef"),
	OBJECT("Object"),
	DOCUMENT("Document"),
	ARRAY("Array"),
	// Shell spellings of the types above, as the shell parser names them.
	ISODATE("ISODate"),
	HEXADECIMAL("HexData"),
	CODEWSCOPE("CodeWScope"),
	FUNCTION("Function"),
	MIN_KEY_BRACE("{ $minKey : 1 }"),
	MAX_KEY_BRACE("{ $maxKey : 1 }"),
	NAN("NaN"),
	INFINITY("Infinity"),
	PLUS_INFINITY("+Infinity"),
	MINUS_INFINITY("-Infinity"),
	TRUE("true"),
	FALSE("false"),
	// Not value types: text index wildcard, and schema results with several types in one field.
	ALL_TEXT_FIELDS("All Text Fields"),
	MIXED("Mixed"),
	MULTIPLE("Multiple"),
	UNKNOWN("Unknown");

	/**
	 * The types a user can give a field, in the order the type combos list them.
	 */
	private static final FieldType[] SELECTABLE = { STRING, NUMBER, NUMBER_INT, NUMBER_LONG, NUMBER_DECIMAL,
			BOOLEAN, DATE, TIMESTAMP, OBJECT_ID, BINARY, UUID, REGEX, CODE, SYMBOL, NULL, UNDEFINED, MIN_KEY,
			MAX_KEY, OBJECT, ARRAY };

	private final String description;

	FieldType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Reads a description back; the constant name is accepted too. Anything else gives UNKNOWN.
	 */
	public static FieldType fromString(String text) {
		if (text == null) return UNKNOWN;
		for (FieldType type : values()) {
			// The match ignores case and takes the first hit in declaration order, so "double",
			// "NUMBER" and "Double" all give NUMBER.
			if (type.description.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) return type;
		}
		return UNKNOWN;
	}

	public static FieldType[] getSelectableTypes() {
		// Cloned so callers cannot reorder the shared array behind the combos.
		return SELECTABLE.clone();
	}

	/**
	 * Whether a value of this type can be typed straight into a table cell: the types whose value
	 * is one short text.
	 */
	public boolean isInPlaceEditable() {
		switch (this) {
			// All other types give false, including containers, TIMESTAMP and the UUID types.
			case STRING: case NUMBER: case NUMBER_INT: case NUMBER_LONG: case NUMBER_DECIMAL: case BOOLEAN:
			case DATE: case OBJECT_ID: case NULL:
				return true;
			default:
				return false;
		}
	}

	@Override
	public String toString() {
		return description;
	}
}
