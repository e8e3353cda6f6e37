package app.utils.docsview;

/**
 * What of a selected field is copied to the clipboard.
 */
public enum ClipboardField {
	/** The value as (shell) JSON. */
	VALUE,
	/** The value as plain text (strings without quotes). */
	VALUE_AS_TEXT,
	/** The field as "name" : value. */
	FIELD,
	/** The dotted path of the field. */
	FIELD_PATH,
	/** The creation date an ObjectId holds. */
	OBJECT_ID_DATE
}
