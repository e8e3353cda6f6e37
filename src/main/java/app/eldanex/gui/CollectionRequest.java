package app.eldanex.gui;

import java.util.List;

/**
 * The collections and the views (either may be null) to copy in one go.
 */
record CollectionRequest(List collections, List views) {

	/**
	 * A null list comes back as an empty one, so callers can iterate without checking.
	 */
	List getCollections() {
		return collections == null ? List.of() : collections;
	}

	List getViews() {
		return views == null ? List.of() : views;
	}
}
