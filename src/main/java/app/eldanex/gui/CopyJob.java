package app.eldanex.gui;

import java.util.List;

import t3.utils.connlist.DatabaseNode;

/**
 * A copy of collections and views (either list may be null) into a target database, taken over
 * once the target's names are known; overwrite says whether the copy goes into the target as it is
 * (a paste) rather than asking for a new name on every clash.
 */
record CopyJob(List collections, List views, DatabaseNode target, boolean overwrite) {

	/**
	 * This list, like the views list, may be null, so callers check it before iterating.
	 */
	List getCollections() {
		return collections;
	}

	List getViews() {
		return views;
	}

	DatabaseNode getTarget() {
		return target;
	}

	boolean isOverwrite() {
		return overwrite;
	}
}
