package t3.eldanex.gui.querybuilder;

import java.util.List;

import t3.eldanex.gui.saved.BookmarkStore;

/**
 * The saved IntelliShell scripts, among the saved queries of the {@link BookmarkStore}.
 */
public final class QueryBuilderStore {

	private QueryBuilderStore() {
	}

	public static List<ScriptBookmark> getSavedQueries() {
		// Keeps only the scripts. Stream.toList gives a list that cannot be changed.
		return BookmarkStore.getAll().stream().filter(ScriptBookmark.class::isInstance).map(ScriptBookmark.class::cast).toList();
	}
}
