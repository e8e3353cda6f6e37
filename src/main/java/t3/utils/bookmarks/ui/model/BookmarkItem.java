package t3.utils.bookmarks.ui.model;

/** Where a bookmark was added or edited from, and how, as usage statistics report it. */
public enum BookmarkItem {
	QUERIES_CONTEXT_MENU("My Queries", "Context menu"),
	NEW_QUERY_CONTEXT_MENU("My Queries", "New query context menu"),
	QUERIES_QUICK_EDIT_BUTTON("Queries", "Quick edit button");

	/**
	 * The location alone is not unique: both My Queries constants share it, so statistics need the
	 * method too.
	 */
	private final String location;
	private final String method;

	BookmarkItem(String location, String method) {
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
