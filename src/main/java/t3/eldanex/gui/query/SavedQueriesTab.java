package t3.eldanex.gui.query;

/**
 * A tab that loads a saved query into itself through the File menu's Load query item.
 */
public interface SavedQueriesTab {

	void loadQuery();
}
