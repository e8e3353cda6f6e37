package app.eldanex.gui;

import java.util.List;

import t3.model.RestrictionLevel;
import t3.utils.connlist.ColorableItem;

/**
 * The selected items of one type and their parents.
 */
final class SelectionCounts {
	private final List<?> items;
	private final List<?> parents;

	/**
	 * Every item must be a ColorableItem; the restriction checks cast each one.
	 */
	SelectionCounts(List<?> items, List<?> parents) {
		this.items = items;
		this.parents = parents;
	}

	List<?> getItems() {
		return items;
	}

	boolean isEmpty() {
		return items.isEmpty();
	}

	boolean hasSameParent() {
		// True for one shared parent and also for none; parents are compared by equals.
		return parents.stream().distinct().count() <= 1;
	}

	/** No item is locked, so every item can at least be read. */
	boolean isReadOnly() {
		return items.stream().noneMatch(i -> ((ColorableItem) i).getRestrictionLevel() == RestrictionLevel.LOCKED);
	}

	/** Some item is restricted, so it cannot be changed. */
	boolean hasProtected() {
		return items.stream().anyMatch(i -> ((ColorableItem) i).isReadOnly());
	}
}
