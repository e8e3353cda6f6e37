package t3.utils.export;

/**
 * What an import or copy does with a document whose _id is already in the target collection.
 */
public enum ExportIdPolicy {
    /** Stop at the first clash. */
    ABORT("Abort if _id already exists"),
    /** Replace the existing document. */
    OVERWRITE_EXISTING("Overwrite the document if _id already exists"),
    /** Insert the incoming document under a new ObjectId. */
    INSERT_WITH_NEW_ID_ON_CLASH("Insert with a new _id if _id already exists"),
    /** Drop the target collection first, so nothing can clash. */
    DROP_EXISTING_COLLECTION("Drop the target collection first"),
    /** Keep the existing document and leave the incoming one out. */
    SKIP("Skip the document if _id already exists"),
    /** Delete the target's documents first (its indexes stay), so nothing can clash. */
    CLEAR_EXISTING_COLLECTION("Clear the target collection first (its indexes stay)"),
    /** Insert every incoming document under a new ObjectId, clash or not. */
    ALWAYS_INSERT_WITH_NEW_ID("Always insert with a new _id");

    /**
     * ExportDialog offers every policy except DROP_EXISTING_COLLECTION for an append, in its own
     * order and not in the order of these constants.
     */
    private final String longDescription;

    ExportIdPolicy(String longDescription) {
        this.longDescription = longDescription;
    }

    /** The policy as the pages offer it, e.g. "Abort if _id already exists". */
    public String toLongDescription() {
        return longDescription;
    }
}
