package t3.restore.mode;

/**
 * What writing restored documents does about a document whose _id is already in the collection.
 */
public enum RestoreMode {
	/** The write fails (and the restore stops). */
	ABORT,
	/** Each document is inserted with a new _id, next to the existing one. */
	ALWAYS_INSERT_AS_NEW_DOCUMENTS,
	/** The existing document is replaced. */
	OVERWRITE_EXISTING_DOCUMENTS
}
