package t3.utils.bookmarks.ui.model;

/**
 * The tab or view a bookmark (saved query) was used from, as usage statistics report it. The
 * first four are the tabs a bookmark can be opened in, in the order the open dialog returns them.
 */
public enum BookmarkTab {
	/**
	 * The declaration order gives the ordinals that fromOrdinal maps from, so inserting or
	 * reordering constants changes which tab a number means.
	 */
	COLLECTION_TAB("Collection Tab"),
	INTELLI_SHELL("IntelliShell"),
	AGGREGATION_EDITOR("Aggregation Editor"),
	SQL_TAB("SQL Query"),
	MY_RESOURCES("My Resources"),
	BOOKMARK_MANAGER("Bookmark Manager");

	private final String tabName;

	BookmarkTab(String tabName) {
		this.tabName = tabName;
	}

	public String getTabName() {
		return tabName;
	}

	/** The tab with that ordinal; null for any other number, such as -1 for a dialog closed without opening. */
	public static BookmarkTab fromOrdinal(int ordinal) {
		BookmarkTab[] tabs = values();
		return ordinal >= 0 && ordinal < tabs.length ? tabs[ordinal] : null;
	}
}
