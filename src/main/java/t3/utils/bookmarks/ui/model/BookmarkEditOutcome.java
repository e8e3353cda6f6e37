/*
 * Tags each way a bookmark edit ends with whether it was saved; deleting counts as not saved.
 */
package t3.utils.bookmarks.ui.model;

/** How editing a bookmark ended. */
public enum BookmarkEditOutcome {
	BOOKMARK_SAVED_AND_CHANGED(true),
	BOOKMARK_SAVED_UNCHANGED(true),
	BOOKMARK_NOT_SAVED(false),
	BOOKMARK_DELETED(false);

	private final boolean saved;

	BookmarkEditOutcome(boolean saved) {
		this.saved = saved;
	}

	public boolean isSaved() {
		return saved;
	}
}
