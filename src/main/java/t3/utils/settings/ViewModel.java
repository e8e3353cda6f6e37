package t3.utils.settings;

import t3.utils.gui.prefs.dialog.colors.model.DataTypeView;

/**
 * The display settings the result views share: the colours of the data types in the tree, the
 * table and the JSON view, whether the tree shows type icons, and how many children of a node the
 * tree shows before "more".
 */
public final class ViewModel {

	private static final ViewModel INSTANCE = new ViewModel();

	static final String TREE_PAGE_SIZE_KEY = "treeViewPageSize";
	static final String TREE_COLORS_KEY = "showTypeColorsTreeView";
	static final String TABLE_COLORS_KEY = "showTypeColorsTableView";
	static final String EDITOR_COLORS_KEY = "showTypeColorsEditor";
	static final String TREE_ICONS_KEY = "showTypeIconsTreeView";
	static final String SHOW_FUNCTIONS_KEY = "showFunctionsInConnectionTree";
	static final String SHOW_USERS_KEY = "showUsersInConnectionTree";
	static final String SHOW_ROLES_KEY = "showRolesInConnectionTree";

	/**
	 * There is one DataTypeView per view, reused. Each getter overwrites its colours from the
	 * settings and returns the same object, so callers holding it see later reloads.
	 */
	private final DataTypeView treeColors = new DataTypeView();
	private final DataTypeView tableColors = new DataTypeView();
	private final DataTypeView editorColors = new DataTypeView();

	private ViewModel() {
	}

	/**
	 * getInstance, instance and current all return the same single object.
	 */
	public static ViewModel getInstance() {
		return INSTANCE;
	}

	public static ViewModel instance() {
		return INSTANCE;
	}

	public static ViewModel current() {
		return INSTANCE;
	}

	private static AiSettingsChecker settings() {
		return AiSettingsChecker.getInstance();
	}

	/** Whether the connection tree shows a database's triggers folder (with its functions). */
	public boolean isShowTriggers() {
		return settings().getBoolean(SHOW_FUNCTIONS_KEY, false);
	}

	/** Whether the connection tree shows a database's users. */
	public boolean isShowEvents() {
		return settings().getBoolean(SHOW_USERS_KEY, true);
	}

	/** Whether the connection tree shows a database's roles. */
	public boolean isShowSequences() {
		return settings().getBoolean(SHOW_ROLES_KEY, true);
	}

	/** Children of a tree node shown before the "more" row; -1 shows all. */
	public int pageSize() {
		Object value = settings().getValue(TREE_PAGE_SIZE_KEY);
		// Any stored Number is accepted and cut to an int, so 50.0 gives 50. Anything else gives
		// 100.
		return value instanceof Number ? ((Number) value).intValue() : 100;
	}

	/** The type colours of the tree. */
	public DataTypeView palette() {
		return getTreeViewColors();
	}

	public DataTypeView getTreeViewColors() {
		// The colours are read again from the global settings on every call.
		treeColors.setColors(settings().getTreeViewColors());
		return treeColors;
	}

	/** Shows the tree in these colours from now on (the preferences store them). */
	public void setTreeViewColors(DataTypeView colors) {
		treeColors.setColors(colors);
		// Only the on/off switch goes to the settings here. The colours stay in treeColors until
		// the next getTreeViewColors call overwrites them.
		settings().putBoolean(TREE_COLORS_KEY, colors.isColorsEnabled());
	}

	public DataTypeView getTableViewColors() {
		return getTableColorSettings();
	}

	public DataTypeView getColorSettings() {
		return getTreeViewColors();
	}

	public void setColorSettings(DataTypeView colors) {
		settings().putBoolean(TREE_COLORS_KEY, colors.isColorsEnabled());
	}

	public DataTypeView getTableColorSettings() {
		tableColors.setColors(settings().getTableViewColors());
		return tableColors;
	}

	public void setTableColorSettings(DataTypeView colors) {
		settings().putBoolean(TABLE_COLORS_KEY, colors.isColorsEnabled());
	}

	public DataTypeView getEditorColorSettings() {
		editorColors.setColors(settings().getEditorColorDefinitions());
		return editorColors;
	}

	public void setEditorColorSettings(DataTypeView colors) {
		settings().putBoolean(EDITOR_COLORS_KEY, colors.isColorsEnabled());
	}

	public boolean isTypeIconsEnabled() {
		// When the key is not stored, the global settings' own type-icon value is used.
		return settings().getBoolean(TREE_ICONS_KEY, settings().isTypeIconsEnabled());
	}

	public void setTypeIcons(boolean typeIcons) {
		settings().putBoolean(TREE_ICONS_KEY, typeIcons);
	}
}
