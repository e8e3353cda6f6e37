package t3.history.model;

/**
 * Which documents a recorded write picked: the documents a query matches, or documents picked by
 * their _id.
 */
public enum QueryScope {
    /**
     * The builder defaults to SomeQuery.
     */
    SomeQuery, SelectedDocuments
}
