package app.utils;

/**
 * The kinds of tabs whose tooltip names what they show (database and collection, view, bucket).
 */
public enum TabType {
	COLLECTION,
	COLLECTION_FIND,
	VIEW,
	GRID_FS,
	INDEX_MANAGER,
	SQL,
	MAP_REDUCE,
	COLLECTION_HISTORY,
	/**
	 * Any tab that is none of the kinds above.
	 */
	OTHER
}
