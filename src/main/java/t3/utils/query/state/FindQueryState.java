package t3.utils.query.state;

import org.bson.Document;

/**
 * The state of a find query: its collection, filter, projection, sort, skip and limit, and the
 * query text the user ran.
 */
public class FindQueryState implements QueryState {

	private final String database;
	private final String collection;
	private final Document filter;
	private final Document projection;
	private final Document sort;
	private final int skip;
	private final int limit;
	private final String command;

	public FindQueryState(String database, String collection, Document filter, Document projection,
			Document sort, int skip, int limit, String command) {
		this.database = database;
		this.collection = collection;
		// A null filter becomes an empty document, so getFilter and toString never see null.
		this.filter = filter == null ? new Document() : filter;
		this.projection = projection;
		this.sort = sort;
		this.skip = skip;
		this.limit = limit;
		this.command = command;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	@Override
	public String getCollection() {
		return collection;
	}

	@Override
	public Document getFilter() {
		return filter;
	}

	public Document getProjection() {
		return projection;
	}

	public Document getSort() {
		return sort;
	}

	public int getSkip() {
		return skip;
	}

	public int getLimit() {
		return limit;
	}

	/** The query text as the user wrote it (a filter, or a whole find call). */
	public String getCommand() {
		return command;
	}

	@Override
	public String toString() {
		// Example: database shop, collection orders and filter {"a": 1} give
		// shop.orders.find({"a": 1}).
		return database + "." + collection + ".find(" + filter.toJson() + ")";
	}
}
