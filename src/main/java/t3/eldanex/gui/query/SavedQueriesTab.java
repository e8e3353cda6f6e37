package t3.eldanex.gui.query;

/**
 * A query tab whose query is loaded from and saved to the saved queries through the File menu's
 * Load query, Save query and Save query as items.
 */
public interface SavedQueriesTab {

	void loadQuery();

	void saveQuery();

	void saveQueryAs();
}
