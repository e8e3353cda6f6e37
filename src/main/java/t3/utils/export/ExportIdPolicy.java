package t3.utils.export;

/**
 * What an import or copy does with a document whose _id is already in the target collection.
 */
public enum ExportIdPolicy {
    /** Stop at the first clash. */
    ABORT,
    /** Replace the existing document. */
    OVERWRITE_EXISTING,
    /** Insert the incoming document under a new ObjectId. */
    INSERT_WITH_NEW_ID_ON_CLASH,
    /** Drop the target collection first, so nothing can clash. */
    DROP_EXISTING_COLLECTION
}
