package t3.utils.componentids;

/**
 * String constants with the IDs of important components.
 */
public final class ComponentIds {

	/**
	 * Key under which a component's ID is stored.
	 */
	public static final String COMPONENT_ID_KEY = "@@_3T_COMPONENT_ID_@@";
	
	/*
	 * 
	 * IDs of generic objects
	 * 
	 */
	public static final String OPEN_CONNECTIONS_TREE = "OPEN_CONNECTIONS_TREE";
	
	/**
	 * Each value here is stored on a component under COMPONENT_ID_KEY. Renaming a constant leaves
	 * that stored ID unchanged, but editing a string does change it. Keep the values distinct, or
	 * two components could not be told apart.
	 */
	public static final String NEW_CONNECTION_BUTTON = "NEW_CONNECTION_BUTTON";
	public static final String NEW_CONNECTION_GROUP_BUTTON = "NEW_CONNECTION_GROUP_BUTTON";
	public static final String OPEN_AGGREGATION_TOOLBAR_BUTTON = "OPEN_AGGREGATION_TOOLBAR_BUTTON";
	
	public static final String BACKGROUND_OPERATIONS_HIDE_BUTTON = "BACKGROUND_OPERATIONS_HIDE_BUTTON";
	public static final String BACKGROUND_OPERATIONS_SHOW_BUTTON = "BACKGROUND_OPERATIONS_SHOW_BUTTON";
	
	/*
	 * 
	 * IDs of collection view objects
	 * 
	 */
	public static final String COLLECTION_VIEW_QUERY_BOX = "COLLECTION_VIEW_QUERY_BOX";
	/**
	 * The query, projection, sort, skip and limit inputs each carry their own ID.
	 */
	public static final String COLLECTION_VIEW_PROJECTION_BOX = "COLLECTION_VIEW_PROJECTION_BOX";
	public static final String COLLECTION_VIEW_SORT_BOX = "COLLECTION_VIEW_SORT_BOX";
	public static final String COLLECTION_VIEW_SKIP_BOX = "COLLECTION_VIEW_SKIP_BOX";
	public static final String COLLECTION_VIEW_LIMIT_BOX = "COLLECTION_VIEW_LIMIT_BOX";
	
	public static final String COLLECTION_VIEW_RUN_BUTTON = "COLLECTION_VIEW_RUN_BUTTON";
	public static final String COLLECTION_VIEW_MULTILINE_QUERY_EDITOR_BUTTON = "COLLECTION_VIEW_MULTILINE_QUERY_EDITOR_BUTTON";
	public static final String COLLECTION_VIEW_RESULTS_VIEW_TYPE_BUTTON = "COLLECTION_VIEW_RESULTS_VIEW_TYPE_BUTTON";

	/**
	 * Each results view type (tree, table and JSON) has its own ID.
	 */
	public static final String COLLECTION_VIEW_RESULTS_TREE_VIEW_TREE = "COLLECTION_VIEW_RESULTS_TREE_VIEW_TREE";
	public static final String COLLECTION_VIEW_RESULTS_TABLE_VIEW_TABLE = "COLLECTION_VIEW_RESULTS_TABLE_VIEW_TABLE";
	public static final String COLLECTION_VIEW_RESULTS_JSON_VIEW_EDITOR = "COLLECTION_VIEW_RESULTS_JSON_VIEW_EDITOR";
	
	/*
	 * 
	 * IDs of IntelliShell-related objects
	 * 
	 */
	public static final String INTELLISHELL_VIEW_OPEN_BUTTON = "INTELLISHELL_VIEW_OPEN_BUTTOIN";
	public static final String RUN_INTELLISHELL_SCRIPT_BUTTON = "RUN_INTELLISHELL_SCRIPT_BUTTON";
	
	public static final String INTELLISHELL_COMPOSITE = "INTELLISHELL_COMPOSITE";
	/**
	 * The composite and its tab item carry separate IDs, so either can be located on its own.
	 */
	public static final String INTELLISHELL_COMPOSITE_TAB_ITEM = "INTELLISHELL_COMPOSITE_TAB_ITEM"; 
	public static final String INTELLISHELL_INPUT_CANVAS = "INTELLISHELL_INPUT_CANVAS";
	public static final String INTELLISHELL_OUTPUT_EDITOR = "INTELLISHELL_OUTPUT_EDITOR";
	public static final String INTELLISHELL_RAW_OUTPUT_TEXT = "INTELLISHELL_RAW_OUTPUT_TEXT";
	
	/*
	 * 
	 * IDs of connection URI objects
	 * 
	 */
	public static final String NEW_CONNECTION_FROM_URI_BUTTON = "NEW_CONNECTION_FROM_URI_BUTTON";
	
	/**
	 * The "from URI" and "to URI" buttons are distinct components with distinct IDs.
	 */
	public static final String NEW_CONNECTION_TO_URI_BUTTON = "NEW_CONNECTION_TO_URI_BUTTON";

	/*
	 * 
	 * IDs of miscellaneous tools related objects
	 * 
	 */
	public static final String IMPORT_CSV_TARGET_DB_TEXT = "IMPORT_CSV_TARGET_DB_TEXT";
	

	/**
	 * Tags items of a control (for example the tool items of a toolbar) with their component IDs.
	 * The items keep the ID under COMPONENT_ID_KEY.
	 */
	public static void tag(org.eclipse.swt.widgets.Control control, java.util.Map<? extends org.eclipse.swt.widgets.Widget, String> ids) {
		ids.forEach((widget, id) -> {
			if (widget != null && !widget.isDisposed()) {
				widget.setData(COMPONENT_ID_KEY, id);
			}
		});
	}
}
