package app.share;

/**
 * The kind of resource that is shared or listed (a MongoDB connection, an SQL connection, a saved
 * query, a task).
 */
public enum QuickShareRecipient {
	/**
	 * The declaration order fixes ordinal() and the natural ordering of the constants.
	 */
	MONGODB_CONNECTION,
	SQL_CONNECTION,
	BOOKMARK,
	TASK
}
