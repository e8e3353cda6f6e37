package t3.utils.query;

import java.util.List;

import t3.eldanex.gui.history.HistoryBase;

/**
 * The history of the find queries run in collection tabs, stored under the key "queries" in
 * query-history.settings. Its entries are the stored maps (the query's parts and its time).
 */
public class QueryHistory extends HistoryBase {

	/**
	 * Created on first use and shared after that. getInstance is synchronized, so two threads
	 * never create two histories.
	 */
	private static QueryHistory instance;

	private QueryHistory() {
	}

	public static synchronized QueryHistory getInstance() {
		if (instance == null) {
			instance = new QueryHistory();
		}
		return instance;
	}

	@Override
	protected String getStorageKey() {
		return "queries";
	}

	@Override
	protected String getSettingsFileName() {
		return "query-history.settings";
	}

	@Override
	protected List loadHistory() {
		// The stored maps are returned as they are, without turning them into objects.
		return readRawEntries();
	}
}
