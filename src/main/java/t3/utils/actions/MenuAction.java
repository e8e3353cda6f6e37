package t3.utils.actions;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.swt.SWT;

/**
 * The actions that can have a keyboard shortcut, with the category they are listed under in the
 * keymap preferences and their default shortcut (an SWT accelerator, 0 for none). The user's own
 * shortcuts are kept by {@code KeyBindings}.
 */
public enum MenuAction {

	/**
	 * Every name must start with a Category name followed by "_". Otherwise getCategory is null
	 * and getDescription throws.
	 */
	AGGREGATION_ADD_NEW_STAGE(0),
	AGGREGATION_MOVE_STAGE_DOWN(0),
	AGGREGATION_MOVE_STAGE_UP(0),
	AGGREGATION_RUN_PIPELINE(SWT.F5),
	AGGREGATION_SHOW_INPUT_TO_STAGE(0),
	AGGREGATION_SHOW_OUTPUT_FROM_STAGE(0),
	/**
	 * SWT.MOD1 is Ctrl on Windows and Linux and Command on macOS. Defaults repeat across actions,
	 * such as MOD1+C for four copy actions and F5 for several refreshes, and nothing here checks
	 * for clashes.
	 */
	CODE_EDITORS_COPY(SWT.MOD1 | 'C'),
	CONNECTION_TREE_COPY_NAME(0),
	CONNECTION_TREE_DISCONNECT(0),
	CONNECTION_TREE_REFRESH_ALL(0),
	CONNECTION_TREE_REFRESH_SELECTED_ITEM(SWT.F5),
	FIND_REPLACE_FIND_NEXT(SWT.F3),
	FIND_REPLACE_FIND_PREVIOUS(SWT.SHIFT | SWT.F3),
	FIND_REPLACE_OPEN_FIND(SWT.MOD1 | 'F'),
	GENERAL_COLLAPSE(0),
	GENERAL_COLLAPSE_ALL(0),
	GENERAL_COLLAPSE_RECURSIVELY(0),
	GENERAL_EXPAND(0),
	GENERAL_EXPAND_ALL(0),
	GENERAL_EXPAND_RECURSIVELY(0),
	GENERAL_REMOVE_ITEM(0),
	GENERAL_SELECT_ALL(SWT.MOD1 | 'A'),
	INDEX_COPY(SWT.MOD1 | 'C'),
	INDEX_DROP(0),
	INDEX_EDIT(0),
	INDEX_PASTE(SWT.MOD1 | 'V'),
	INDEX_REFRESH(SWT.F5),
	INDEX_VIEW_DETAILS(0),
	MAIN_MENU_COLLECTION_CLEAR(0),
	MAIN_MENU_COLLECTION_COPY(0),
	MAIN_MENU_COLLECTION_DROP(0),
	MAIN_MENU_COLLECTION_INSERT_DOCUMENT(0),
	MAIN_MENU_COLLECTION_OPEN_AGGREGATION_EDITOR(0),
	MAIN_MENU_COLLECTION_OPEN_COLLECTION_TAB(0),
	MAIN_MENU_COLLECTION_OPEN_MAP_REDUCE(0),
	MAIN_MENU_COLLECTION_REMOVE_DIALOG(0),
	MAIN_MENU_COLLECTION_TOGGLE_AI_HELPER(0),
	MAIN_MENU_COLLECTION_TOGGLE_VQB(0),
	MAIN_MENU_COLLECTION_UPDATE_DIALOG(0),
	MAIN_MENU_DATABASE_COPY_DATABASES(0),
	MAIN_MENU_DATABASE_DROP(0),
	MAIN_MENU_DATABASE_PASTE_COLLECTIONS(0),
	MAIN_MENU_DATABASE_PASTE_DATABASES(0),
	MAIN_MENU_DOCUMENT_ADD_FIELD(0),
	MAIN_MENU_DOCUMENT_EDIT_DOCUMENT(SWT.MOD1 | 'J'),
	MAIN_MENU_DOCUMENT_EDIT_VALUE(0),
	MAIN_MENU_DOCUMENT_REMOVE_DOCUMENT(0),
	MAIN_MENU_DOCUMENT_REMOVE_FIELD(0),
	MAIN_MENU_DOCUMENT_REMOVE_MULTIPLE_DOCUMENTS(0),
	MAIN_MENU_DOCUMENT_RENAME_FIELD(0),
	MAIN_MENU_DOCUMENT_VIEW_DOCUMENT(0),
	MAIN_MENU_EDIT_COPY_DOCUMENT(SWT.MOD1 | 'C'),
	MAIN_MENU_EDIT_COPY_FIELD(0),
	MAIN_MENU_EDIT_COPY_OBJECT_ID_DATE(0),
	MAIN_MENU_EDIT_COPY_PATH(0),
	MAIN_MENU_EDIT_COPY_VALUE(0),
	MAIN_MENU_EDIT_COPY_VALUE_AS_TEXT(0),
	MAIN_MENU_EDIT_PASTE_DOCUMENTS(SWT.MOD1 | 'V'),
	MAIN_MENU_EDIT_PREFERENCES(0),
	MAIN_MENU_FILE_CONNECT(SWT.MOD1 | 'N'),
	MAIN_MENU_FILE_EXIT(SWT.MOD1 | 'Q'),
	MAIN_MENU_FILE_OPEN_FILE(SWT.MOD1 | 'O'),
	MAIN_MENU_FILE_OPEN_INTELLISHELL(SWT.MOD1 | 'L'),
	MAIN_MENU_FILE_OPEN_SQL(SWT.MOD1 | SWT.SHIFT | 'L'),
	MAIN_MENU_FILE_OPEN_TASKS(0),
	MAIN_MENU_FILE_OPEN_VALUESEARCH(0),
	MAIN_MENU_FILE_SAVE_FILE(SWT.MOD1 | 'S'),
	MAIN_MENU_FILE_SAVE_FILE_AS(SWT.MOD1 | SWT.SHIFT | 'S'),
	MAIN_MENU_GRIDFS_ADD_FILE(0),
	MAIN_MENU_GRIDFS_COPY(0),
	MAIN_MENU_GRIDFS_DROP(0),
	MAIN_MENU_GRIDFS_EDIT_META_DATA(0),
	MAIN_MENU_GRIDFS_REMOVE_FILE(0),
	MAIN_MENU_GRIDFS_RENAME_FILE(0),
	MAIN_MENU_GRIDFS_SAVE_FILE(0),
	MAIN_MENU_GRIDFS_VIEW_FILE(0),
	MAIN_MENU_INDEX_COPY(0),
	MAIN_MENU_INDEX_DROP(0),
	MAIN_MENU_INDEX_EDIT(0),
	MAIN_MENU_QUERY_LOAD_QUERY(0),
	MAIN_MENU_QUERY_SAVE_QUERY(0),
	MAIN_MENU_QUERY_SAVE_QUERY_AS(0),
	MAIN_MENU_TASK_LOAD_TASK(0),
	MAIN_MENU_TASK_SAVE_TASK(0),
	MAIN_MENU_TASK_SAVE_TASK_AS(0),
	MAIN_MENU_VIEW_CLOSE_TAB(SWT.MOD1 | 'W'),
	MAIN_MENU_VIEW_CLOSE_TAB_NO_PROMPT(0),
	MAIN_MENU_VIEW_ENABLE_JSON_VIEW(0),
	MAIN_MENU_VIEW_ENABLE_TABLE_VIEW(0),
	MAIN_MENU_VIEW_ENABLE_TREE_VIEW(0),
	MAIN_MENU_VIEW_NEXT_TAB(SWT.MOD1 | SWT.PAGE_DOWN),
	MAIN_MENU_VIEW_PREVIOUS_TAB(SWT.MOD1 | SWT.PAGE_UP),
	MAIN_MENU_VIEW_REFRESH_DOCUMENT(0),
	MAIN_MENU_VIEW_REFRESH_VIEW(SWT.F5),
	MAIN_MENU_VIEW_STEP_INTO_CELL(0),
	MAIN_MENU_VIEW_STEP_INTO_COLUMN(0),
	MAIN_MENU_VIEW_STEP_OUT(0),
	MAIN_MENU_VIEW_TOGGLE_GLOBAL_TOOLBAR(0),
	RESULT_VIEWS_FOLLOW_REFERENCE(0),
	RESULT_VIEWS_NAVIGATE_TO_FIRST_COLUMN(SWT.HOME),
	RESULT_VIEWS_NAVIGATE_TO_FIRST_ROW(SWT.MOD1 | SWT.HOME),
	RESULT_VIEWS_NAVIGATE_TO_LAST_COLUMN(SWT.END),
	RESULT_VIEWS_NAVIGATE_TO_LAST_ROW(SWT.MOD1 | SWT.END),
	RESULT_VIEWS_TOGGLE_COLUMN(0),
	RESULT_VIEWS_TOGGLE_EMBEDDED_FIELDS(0);

	private final int defaultAccelerator;

	MenuAction(int defaultAccelerator) {
		this.defaultAccelerator = defaultAccelerator;
	}

	/** The shortcut the action has unless the user chose another; 0 for none. */
	public int getDefaultAccelerator() {
		return defaultAccelerator;
	}

	/** The action's shortcut now (the user's own or the default) as an SWT accelerator; 0 for none. */
	public int getFirstAccelerator() {
		return t3.utils.keys.KeyBindings.getAccelerator(this);
	}

	/** The action's shortcut now as shown to the user, e.g. "Ctrl+N"; empty for none. */
	public String formatFirstKeyCombination() {
		return t3.utils.keys.KeyBindings.getShortcutText(this);
	}

	/** The action's key combination as text (empty when it has none). */
	public String formatKeyCombinations() {
		// Gives the same text as formatFirstKeyCombination.
		return formatFirstKeyCombination();
	}

	/** The category: the one whose name is the longest start of this action's name. */
	public Category getCategory() {
		// A name can match several categories. MAIN_MENU_FILE_OPEN_FILE matches both MAIN_MENU and
		// MAIN_MENU_FILE, and the longer one wins. INDEX_COPY goes to INDEX, but
		// MAIN_MENU_INDEX_COPY goes to MAIN_MENU_INDEX, since matching is from the start.
		Category result = null;
		for (Category category : Category.values())
			if (name().startsWith(category.name() + "_")
					&& (result == null || category.name().length() > result.name().length()))
				result = category;
		return result;
	}

	/** The action as shown to the user: "MAIN_MENU_FILE_OPEN_FILE" reads "Open file". */
	public String getDescription() {
		// For MAIN_MENU_FILE_OPEN_FILE, the 15 characters of "MAIN_MENU_FILE_" are cut, leaving
		// "open file". Locale.ROOT keeps the lowering the same in every locale. A name with
		// nothing after its category makes charAt throw.
		String words = name().substring(getCategory().name().length() + 1).replace('_', ' ').toLowerCase(Locale.ROOT);
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	/** The actions directly in the given category. */
	public static List<MenuAction> actionsInCategory(DisplayNamed category) {
		// Matches by identity, so a DisplayNamed that is not a Category gives an empty list.
		// MAIN_MENU itself gets none, because each of its actions falls in a subcategory.
		return Arrays.stream(values()).filter(a -> a.getCategory() == category).toList();
	}

	/** The categories of actions, as a tree under the main menu and the views. */
	public enum Category implements DisplayNamed {
		/**
		 * A parent must be declared before its children, since an enum constant cannot name a
		 * later one in its arguments.
		 */
		MAIN_MENU("Main Menu", null),
		MAIN_MENU_FILE("File", MAIN_MENU),
		MAIN_MENU_EDIT("Edit", MAIN_MENU),
		MAIN_MENU_VIEW("View", MAIN_MENU),
		MAIN_MENU_COLLECTION("Collection", MAIN_MENU),
		MAIN_MENU_DATABASE("Database", MAIN_MENU),
		MAIN_MENU_DOCUMENT("Document", MAIN_MENU),
		MAIN_MENU_GRIDFS("GridFS", MAIN_MENU),
		MAIN_MENU_INDEX("Index", MAIN_MENU),
		MAIN_MENU_QUERY("Query", MAIN_MENU),
		MAIN_MENU_TASK("Task", MAIN_MENU),
		GENERAL("General", null),
		AGGREGATION("Aggregation Editor", null),
		RESULT_VIEWS("Result Views", null),
		CONNECTION_TREE("Connection Tree", null),
		FIND_REPLACE("Find and Replace", null),
		INDEX("Index Manager", null),
		CODE_EDITORS("Code Editors", null);

		private final String displayString;
		private final Category parent;

		Category(String displayString, Category parent) {
			this.displayString = displayString;
			this.parent = parent;
		}

		@Override
		public String getDisplayString() {
			return displayString;
		}

		@Override
		public Category getParent() {
			return parent;
		}
	}
}
