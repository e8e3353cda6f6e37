package app.eldanex.gui;

/** How a query is hinted: no index (a collection scan), an index by name, or an index by its key spec. */
enum IndexHintType {
	/**
	 * No index is named; the query scans the collection.
	 */
	COLLECTION_SCAN,
	INDEX_NAME,
	/**
	 * Hints by the index's key document instead of its name.
	 */
	INDEX_SPEC_DOC
}
