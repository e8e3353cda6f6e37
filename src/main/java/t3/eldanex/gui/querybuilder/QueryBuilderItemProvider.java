package t3.eldanex.gui.querybuilder;

import java.util.List;

import t3.eldanex.gui.resources.ShareableItem;

/** The user's saved IntelliShell scripts, for the resource tree. */
public final class QueryBuilderItemProvider {

	/**
	 * A single instance, reached through getInstance.
	 */
	private static final QueryBuilderItemProvider INSTANCE = new QueryBuilderItemProvider();

	private QueryBuilderItemProvider() {
	}

	public static QueryBuilderItemProvider getInstance() {
		return INSTANCE;
	}

	public List<ShareableItem> getShareableItems() {
		// Only ScriptBookmark items are kept.
		return ShareableItem.ofKind(ScriptBookmark.class::isInstance);
	}
}
