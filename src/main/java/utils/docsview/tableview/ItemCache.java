package utils.docsview.tableview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The views of the levels of a table that are open: a level is shown in a view that accepts it,
 * or in a new one; views of levels that are left are disposed.
 */
public final class ItemCache {

	private final ItemHandler handler;
	private final List<MenuItemHandle> items = new ArrayList<>();

	public ItemCache(ItemHandler handler) {
		this.handler = handler;
	}

	/** Shows the level, alone, in the first view that accepts it or in a new view. */
	public MenuItemHandle show(DocsTableNode root) {
		// The first view that accepts the level is reused, and no new view is created.
		for (MenuItemHandle item : new ArrayList<>(items)) {
			if (handler.canAccept(item, root)) {
				handler.release(item);
				return item;
			}
		}
		// The new view is added to items before release, so later calls to show can reuse it.
		MenuItemHandle item = handler.toItem(root);
		items.add(item);
		handler.release(item);
		return item;
	}

	/** Disposes the views that are not among the ones to keep. */
	public void keepOnly(Collection<? extends MenuItemHandle> keep) {
		// A copy is iterated because matching views are removed from items inside the loop.
		for (MenuItemHandle item : new ArrayList<>(items)) {
			if (!keep.contains(item)) {
				items.remove(item);
				handler.onSelect(item);
			}
		}
	}

	/** The open views. */
	public List getAll() {
		return new ArrayList<>(items);
	}
}
