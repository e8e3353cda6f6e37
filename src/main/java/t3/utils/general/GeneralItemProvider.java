/*
 * Singleton that supplies the resource tree with the shareable items that are SQL bookmarks; it
 * holds no state beyond its one instance.
 */
package t3.utils.general;

import java.util.List;

import t3.eldanex.gui.resources.ShareableItem;
import t3.eldanex.gui.sql.SqlBookmark;

/** The user's saved SQL queries, for the resource tree. */
public final class GeneralItemProvider {

	private static final GeneralItemProvider INSTANCE = new GeneralItemProvider();

	private GeneralItemProvider() {
	}

	public static GeneralItemProvider getInstance() {
		return INSTANCE;
	}

	public List<ShareableItem> getShareableItems() {
		// The predicate accepts SqlBookmark and any subclass of it.
		return ShareableItem.ofKind(SqlBookmark.class::isInstance);
	}
}
