package app.utils;

/**
 * The licensed features, each with the lowest edition that enables it. The Free edition keeps
 * the plain MongoDB client: browsing and editing documents in the collection tab, GridFS,
 * IntelliShell, import and export (the tool bar offers these to every edition), statistics,
 * current operations and the users and roles tabs. The other tools say "This tool is available
 * from Acme Workbench Enterprise".
 */
public enum Feature {
	/**
	 * Enabled in every edition, because every edition includes FREE.
	 */
	COLLECTION_TAB(Edition.FREE),
	GRIDFS_TAB(Edition.FREE),
	INTELLISHELL(Edition.FREE),
	ADD_FIELD(Edition.FREE),
	REMOVE_FIELD(Edition.FREE),
	RENAME_FIELD(Edition.FREE),
	EDIT_VALUE_TYPE(Edition.FREE),
	FOLLOW_REFERENCE(Edition.FREE),
	TOGGLE_EMBEDDED_FIELDS(Edition.FREE),
	TREE_VIEW_SEARCH(Edition.FREE),
	TABLE_VIEW_SEARCH(Edition.FREE),
	COLLECTION_STATISTICS(Edition.FREE),
	DATABASE_STATISTICS(Edition.FREE),
	CURRENT_OPERATIONS(Edition.FREE),
	USERS_TAB(Edition.FREE),
	ROLES_TAB(Edition.FREE),
	EXPORT_ENTIRE_COLLECTION(Edition.FREE),
	EXPORT_CURRENT_CURSOR(Edition.FREE),
	EXPORT_SELECTED_DOCUMENTS(Edition.FREE),
	EXPORT_FIND_QUERY(Edition.FREE),
	EXPORT_AGGREGATION_QUERY(Edition.FREE),
	EXPORT_CONNECTION_TREE_ITEM(Edition.FREE),
	IMPORT_FROM_ANOTHER_COLLECTION(Edition.FREE),
	IMPORT_FROM_CSV(Edition.FREE),
	IMPORT_FROM_JSON(Edition.FREE),
	IMPORT_FROM_MONGODUMP_ARCHIVE(Edition.FREE),
	IMPORT_FROM_MONGODUMP_FOLDER(Edition.FREE),

	/**
	 * These need ENTERPRISE, so a FREE licence does not enable them.
	 */
	AGGREGATION_EDITOR(Edition.ENTERPRISE),
	VISUAL_QUERY_BUILDER(Edition.ENTERPRISE),
	SQL_QUERY(Edition.ENTERPRISE),
	SQL_IMPORT(Edition.ENTERPRISE),
	SQL_MIGRATION(Edition.ENTERPRISE),
	QUERY_PROFILER(Edition.ENTERPRISE),
	MAP_REDUCE(Edition.ENTERPRISE),
	SCHEMA_EXPLORER(Edition.ENTERPRISE),
	RESCHEMA(Edition.ENTERPRISE),
	COMPARE_AND_SYNC(Edition.ENTERPRISE),
	DATA_MASKING(Edition.ENTERPRISE),
	TASKS(Edition.ENTERPRISE),
	TASK_SCHEDULING(Edition.ENTERPRISE),
	INTELLISHELL_SCRIPT_TASK(Edition.ENTERPRISE),
	SAVED_QUERIES_AND_HISTORY(Edition.ENTERPRISE),
	VALUE_SEARCH(Edition.ENTERPRISE),
	SERVER_STATUS_CHARTS(Edition.ENTERPRISE),
	READ_ONLY_LOCK(Edition.ENTERPRISE),
	CONNECTION_COLORING(Edition.ENTERPRISE),
	COPY_CONNECTION_TREE_ITEMS(Edition.ENTERPRISE),
	COPY_INDEX(Edition.ENTERPRISE),
	COPY_DOCUMENT_AS_CSV(Edition.ENTERPRISE),
	COPY_DOCUMENT_FOR_EXCEL(Edition.ENTERPRISE),
	ADD_EDIT_VALIDATORS(Edition.ENTERPRISE),
	GRIDFS_BUCKET_MANAGEMENT(Edition.ENTERPRISE),
	ITEM_ALIAS(Edition.ENTERPRISE),
	ITEM_ANNOTATIONS(Edition.ENTERPRISE),
	TEAM_SHARING(Edition.ENTERPRISE),
	AI_HELPER(Edition.ENTERPRISE),
	AI_HELPER_PLUS(Edition.ENTERPRISE),
	MCP_SERVER(Edition.ENTERPRISE);

	private final Edition minimumEnablingEdition;

	/**
	 * Every constant must name an edition; includes would throw on a null one.
	 */
	Feature(Edition minimumEnablingEdition) {
		this.minimumEnablingEdition = minimumEnablingEdition;
	}

	/**
	 * A licence enables the feature when its edition includes this one: ENTERPRISE.includes(FREE)
	 * is true, FREE.includes(ENTERPRISE) is false.
	 */
	public Edition minimumEnablingEdition() {
		return minimumEnablingEdition;
	}
}
