package t3.utils.gui.connection;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * What was going on when an error happened, for error reports: the operation (such as the query
 * that ran), named locations (connection, URI, window, proxies) and further queries.
 */
public record ErrorContext(Optional<String> operation, Map<String, String> locations, List<String> queries) {

	/**
	 * One shared instance, built from unmodifiable empty collections.
	 */
	private static final ErrorContext EMPTY = new ErrorContext(Optional.empty(), Map.of(), List.of());

	public static ErrorContext empty() {
		return EMPTY;
	}

	public static ConnectionInfoBuilder builder() {
		return new ConnectionInfoBuilder();
	}

	/** The operation (such as the query text), when there is one. */
	public Optional<String> getQueryText() {
		return operation;
	}

	/** The named locations, in the order they were added. */
	public Map<String, String> getOptions() {
		return locations;
	}

	/** The further entries (queries, steps). */
	public List<String> getTags() {
		return queries;
	}

	public boolean isEmpty() {
		// True only when all three parts are empty.
		return operation.isEmpty() && locations.isEmpty() && queries.isEmpty();
	}
}
