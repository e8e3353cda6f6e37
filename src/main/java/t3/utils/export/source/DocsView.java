package t3.utils.export.source;

/**
 * What an export source tells about the view it came from: the connection, database and
 * collection the documents were shown in, the query, and whether the source still reads live data.
 */
public interface DocsView {

	/** Whether the source was rebuilt from saved data and can no longer fetch live documents. */
	default boolean isStale() {
		return false;
	}

	/** Whether the documents come from an open cursor of a query tab. */
	default boolean isCursorBased() {
		return false;
	}

	/** Whether the documents are a list held in memory (a selection, an array). */
	default boolean isDocumentsBased() {
		return false;
	}

	default boolean isSingleSource() {
		return true;
	}

	default String getQueryString() {
		return null;
	}

	default String getEntryName() {
		return null;
	}

	default String getContextTypeName() {
		return null;
	}

	default String getContextConnectionName() {
		return null;
	}

	default String getContextDatabaseName() {
		return null;
	}

	default String getContextCollectionName() {
		return null;
	}

	default String getContextConnectionInfo() {
		return null;
	}

	default String getContextConnectionDetails() {
		return null;
	}
}
