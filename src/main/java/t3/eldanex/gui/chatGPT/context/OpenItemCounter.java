/*
 * Tallies a list of context items into tab and collection counts; items of any other kind count
 * toward neither.
 */
package t3.eldanex.gui.chatGPT.context;

import java.util.List;

class OpenItemCounter {

	static ItemCounts countOpenItems(List<ContextItem> all) {
		// A null list yields zero for both counts.
		if (all == null) {
			return new ItemCounts(0, 0);
		}

		int openTabs = 0;
		int openCollections = 0;

		for (ContextItem item : all) {
			if (item.getKind() == ViewMode.TAB) {
				openTabs++;
				continue;
			}

			if (item.getKind() == ViewMode.COLLECTION) {
				openCollections++;
			}
		}

		return new ItemCounts(openTabs, openCollections);
	}
}
