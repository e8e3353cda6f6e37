package t3.eldanex.gui.model2;

/**
 * The kinds of data source a reschema unit reads; stored by name in the unit's map.
 */
public enum DataSourceType {
	/** All documents of one collection. */
	SINGLE_COLLECTION,
	/** The documents of one collection that match a filter. */
	QUERY_RESULT
}
