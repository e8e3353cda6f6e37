package t3.eldanex.gui.bookmarks;

import java.util.List;

import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;

/**
 * Adds saved queries read from another installation to the user's own; one whose id is saved
 * already is left alone.
 */
public final class BookmarkImporter {

	private BookmarkImporter() {
	}

	/** The number of queries added. */
	public static int importBookmarks(List<?> bookmarks) {
		int imported = 0;
		for (Object bookmark : bookmarks) {
			// Elements that are not saved queries are skipped. A query that save refuses is not
			// counted.
			if (bookmark instanceof QueryContext item && BookmarkStore.save(item, false)) {
				imported++;
			}
		}
		return imported;
	}
}
