/*
 * Serves the resource tree, through one instance created with the class, the shareable items that
 * ShareableItem.ofKind selects with a QueryDefinition instance test.
 */
package t3.eldanex.gui.query.items;

import java.util.List;

import t3.eldanex.gui.resources.ShareableItem;
import t3.utils.query.QueryDefinition;

/** The user's saved find queries, for the resource tree. */
public final class QueryItemProvider {

	private static final QueryItemProvider INSTANCE = new QueryItemProvider();

	private QueryItemProvider() {
	}

	public static QueryItemProvider getInstance() {
		return INSTANCE;
	}

	public List<ShareableItem> getShareableItems() {
		return ShareableItem.ofKind(QueryDefinition.class::isInstance);
	}
}
