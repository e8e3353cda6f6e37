package t3.utils.bookmarks.ui.model;

/** Where a bookmark was applied from, and how, as usage statistics report it. */
public enum BookmarkRecord {
	LOAD_QUERY_BUTTON("Query tab", "Load query button"),
	MY_QUERIES_CONTEXT_MENU("My Queries", "Context menu"),
	MY_QUERIES_DOUBLE_CLICK("My Queries", "Double click"),
	QUERY_MANAGER_DOUBLE_CLICK("Query Manager", "Double click");

	/**
	 * Only location and method together identify a constant: two share My Queries and two share
	 * "Double click".
	 */
	private final String location;
	private final String method;

	BookmarkRecord(String location, String method) {
		this.location = location;
		this.method = method;
	}

	public String getLocation() {
		return location;
	}

	public String getMethod() {
		return method;
	}
}
