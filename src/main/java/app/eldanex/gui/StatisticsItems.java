package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The statistics items of the Database menu; the profiler item is null when it is not licensed.
 */
final class StatisticsItems {
	/**
	 * Set once when the Database menu is built; this holder only passes the items on.
	 */
	private final ActionMenuItem statsItem;
	private final ActionMenuItem profilerItem;
	private final ActionMenuItem collectionStatsItem;

	StatisticsItems(ActionMenuItem statsItem, ActionMenuItem profilerItem, ActionMenuItem collectionStatsItem) {
		this.statsItem = statsItem;
		this.profilerItem = profilerItem;
		this.collectionStatsItem = collectionStatsItem;
	}

	ActionMenuItem getStatsItem() {
		return statsItem;
	}

	/**
	 * Callers must check for null before enabling or changing this item.
	 */
	ActionMenuItem getProfilerItem() {
		return profilerItem;
	}

	ActionMenuItem getCollectionStatsItem() {
		return collectionStatsItem;
	}
}
