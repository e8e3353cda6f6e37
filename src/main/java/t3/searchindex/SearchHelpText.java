package t3.searchindex;

/**
 * The help the AI helper answers from when asked how to work with search indexes in the
 * application; it describes the Search Indexes tab and its dialogs.
 */
public final class SearchHelpText {

    /**
     * Answered instead of HELP whenever the feature is off, so the helper never walks the user
     * through a tab that cannot be opened.
     */
    private static final String DISABLED = "Search indexes are not enabled in this installation, so the Search Indexes "
            + "tab and its dialogs are not available. Regular indexes are still listed and managed in the "
            + "collection's Indexes node of the connection tree.";

    /**
     * In this text block a trailing backslash joins the next line onto this one, so each numbered
     * step stays a single line. The helper answers only from this text, so when a label in the
     * dialogs changes, change the quoted label here too.
     */
    private static final String HELP = """
            Search Indexes tab
            1. In the connection tree, right-click a collection on a deployment that supports search \
            (Atlas, or a local deployment with search) and open its Search Indexes. The tab title shows \
            the number of indexes, for example "Search Indexes (2)".
            2. The list shows each index with its Index name, Type, Status and whether it is Queryable. \
            Use Refresh to read the status again while an index is building.
            3. Add index opens the Create Index dialog. Pick a template under Templates ("Use template"), \
            or choose Create Vector Search Index to define vector fields: for each field give the Field \
            path, the number of dimensions and the similarity; for an autoEmbed field ("Add autoEmbed \
            field") give the Field path, the Embedding model and the Modality. "Add filter field" adds the \
            paths a $vectorSearch may filter on (optional).
            4. Edit index opens the selected definition; Edit JSON edits the index definition directly in \
            JSON, with a preview.
            5. Drop index removes the selected index after a confirmation.
            6. Search Index Details shows the full definition and status of one index.
            Once an index is Queryable, use its name and field paths in a $vectorSearch or $search stage \
            of an aggregation.""";

    private SearchHelpText() {
    }

    /**
     * The tab and dialog instructions, or a note that the feature is off.
     *
     * @param searchIndexesEnabled whether the search index feature is switched on
     */
    public static String getSearchHelp(boolean searchIndexesEnabled) {
        return searchIndexesEnabled ? HELP : DISABLED;
    }
}
