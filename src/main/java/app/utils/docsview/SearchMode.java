package app.utils.docsview;

/**
 * Whether search starts with the search fields pre-selected or without pre-selection.
 */
public enum SearchMode {
    /** Search fields pre-selected */
    SEARCH_QUERY,
    /** No pre-selection */
    SELECTION;

    /**
     * True maps to SEARCH_QUERY and false to SELECTION.
     */
    public static SearchMode of(boolean preselect) {
        return preselect ? SEARCH_QUERY : SELECTION;
    }

    public boolean preselectsSearchQuery() {
        return this == SEARCH_QUERY;
    }
}
