package t3.utils.config.model;

/**
 * The type of the _id that new documents get by default.
 */
public enum DocumentIdType {
	/**
	 * OBJECT_ID gives MongoDB's generated ObjectId; STRING stores the _id as text.
	 */
	OBJECT_ID, STRING
}
