package app.eldanex.gui;

import t3.utils.gui.ActionMenuItem;

/**
 * The statistics and analysis items of the Collection menu; an item is null when its feature is
 * not licensed.
 */
record CollectionStatsItems(ActionMenuItem queryProfilerItem, ActionMenuItem showStatsItem, ActionMenuItem maskItem,
		ActionMenuItem schemaItem, ActionMenuItem reschemaItem, ActionMenuItem compareItem) {
}
