package t3.eldanex.gui.chatGPT.context;

import java.util.List;

/**
 * What the mention popup shows: the query typed after "@", the grouped items, how many items are
 * attached out of the most allowed, whether to expand all groups, and the attached items.
 */
final class ContextSnapshot {
	final String query;
	final List<MentionTreeRow> nodes;
	/**
	 * For example, 2 of at most 5 items attached.
	 */
	final int attachedCount;
	final int totalCount;
	final boolean expandAll;
	final List<ContextItem> attachedItems;

	ContextSnapshot(String query, List<MentionTreeRow> nodes, int attachedCount, int totalCount, boolean expandAll,
			List<ContextItem> attachedItems) {
		// The lists are kept as given, not copied.
		this.query = query;
		this.nodes = nodes;
		this.attachedCount = attachedCount;
		this.totalCount = totalCount;
		this.expandAll = expandAll;
		this.attachedItems = attachedItems;
	}

	String query() {
		return query;
	}

	List<MentionTreeRow> nodes() {
		return nodes;
	}

	int attachedCount() {
		return attachedCount;
	}

	int totalCount() {
		return totalCount;
	}

	boolean expandAll() {
		return expandAll;
	}

	List<ContextItem> attachedItems() {
		return attachedItems;
	}
}
