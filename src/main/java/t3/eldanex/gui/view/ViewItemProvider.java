package t3.eldanex.gui.view;

import java.util.List;

import t3.eldanex.gui.aggregation.editor.AggregationItem;
import t3.eldanex.gui.resources.ShareableItem;

/** The user's saved aggregations (the pipelines views are made of), for the resource tree. */
public final class ViewItemProvider {

	/**
	 * One provider for the whole application.
	 */
	private static final ViewItemProvider INSTANCE = new ViewItemProvider();

	private ViewItemProvider() {
	}

	public static ViewItemProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * Only aggregation items among the shareable items are returned.
	 */
	public List<ShareableItem> getShareableItems() {
		return ShareableItem.ofKind(AggregationItem.class::isInstance);
	}
}
