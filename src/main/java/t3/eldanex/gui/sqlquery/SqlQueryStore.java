package t3.eldanex.gui.sqlquery;

import java.util.List;

import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.sql.SqlBookmark;

/**
 * The saved SQL queries, among the saved queries of the {@link BookmarkStore}.
 */
public final class SqlQueryStore {

	private SqlQueryStore() {
	}

	public static List<SqlBookmark> getSavedQueries() {
		// Keeps only the SqlBookmark entries, in the order BookmarkStore.getAll gives them; other
		// bookmark kinds are dropped.
		return BookmarkStore.getAll().stream().filter(SqlBookmark.class::isInstance).map(SqlBookmark.class::cast).toList();
	}
}
