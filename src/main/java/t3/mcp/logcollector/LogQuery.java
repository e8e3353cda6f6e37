package t3.mcp.logcollector;

import java.time.Instant;
import java.util.List;

import t3.mcp.logcollector.LogCollectorParams.Level;
import t3.mcp.logcollector.LogCollectorParams.Order;

/**
 * One validated search: the lowest level, the time window (either end may be null), the instant
 * taken as now, the lower-cased query terms (any one must match), the number of entries to return
 * and their order.
 */
record LogQuery(Level level, Instant since, Instant until, Instant now, List<String> queryTerms, int limit,
		Order order) {

	Level minLevel() {
		return level;
	}

	List<String> queries() {
		return queryTerms;
	}

	int maxEntries() {
		return limit;
	}

	/**
	 * maxEntries and maxGroups both return limit, so the entry cap and the group cap are always
	 * equal.
	 */
	int maxGroups() {
		return limit;
	}
}
