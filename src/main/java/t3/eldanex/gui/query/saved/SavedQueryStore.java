package t3.eldanex.gui.query.saved;

import java.util.List;

import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.utils.query.QueryDefinition;

/**
 * The saved find queries and aggregations, among the saved queries of the {@link BookmarkStore}.
 */
public final class SavedQueryStore {

	private SavedQueryStore() {
	}

	public static List<QueryContext> getSavedQueries() {
		return BookmarkStore.getAll().stream()
				.filter(item -> item instanceof QueryDefinition || item instanceof AggregationItem).toList();
	}
}
