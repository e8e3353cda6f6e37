/*
 * Describes a filtered view of one collection, so the GUI can open it as rows, show its name, and
 * save and restore it. The filter JSON given at construction drives every query. find() wraps it
 * in a find query, and openViewWithMode builds a find or an aggregation from it according to the
 * execution mode. Each query is handed to a CursorRowSource. toMap and fromMap round-trip the
 * collection and filter through a plain map.
 */
package t3.eldanex.gui.model2;

import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.MongoServerConnection;
import t3.utils.conversion.ConversionException;
import t3.utils.query.builder.AggregateQuery;
import t3.utils.query.builder.FindQuery;
import t3.utils.query.builder.SearchQuery;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.transfer.task.source.RowSource;

/**
 * Data source for the documents of one collection that match a filter (JSON).
 */
public class QuerySource extends DataSource {

	private final String collection;
	private final String filter;

	public QuerySource(UUID connectionId, String database, String collection, String filter) {
		super(connectionId, database, DataSourceType.QUERY_RESULT);
		this.collection = collection;
		this.filter = filter;
	}

	/**
	 * Builds a fresh find query on each call. A filter that cannot be converted becomes an
	 * IllegalStateException carrying the filter text, so callers need not handle the checked
	 * exception.
	 */
	private FindQuery find() {
		try {
			return FindQuery.create(database, collection).filter(filter);
		} catch (ConversionException e) {
			throw new IllegalStateException("Invalid filter " + filter + ": " + e.getMessage(), e);
		}
	}

	/** Same modes as a collection source, with the filter applied first. */
	@Override
	public RowSource openViewWithMode(MongoServerConnection connection, ExecutionMode mode, int limit) {
		SearchQuery query;
		switch (mode) {
		// $match comes before $sample, so the sample of limit documents is drawn only from
		// documents that match the filter.
		case RANDOM:
			query = AggregateQuery.create(database, collection)
					.addStage("$match", Document.parse(filter))
					.addStage("$sample", new Document("size", limit));
			break;
		case FULL:
			query = find();
			break;
		case FIRST:
		case LAST:
			// FIRST sorts by ascending _id and LAST by descending _id before limiting. If the sort
			// cannot be converted, the query is still limited, just without an order.
			try {
				query = find().sort(mode == ExecutionMode.FIRST ? "{ _id: 1 }" : "{ _id: -1 }").limit(limit);
			} catch (ConversionException e) {
				query = find().limit(limit);
			}
			break;
		default:
			query = find().limit(limit);
		}
		// The last flag, which openView fills from fetchAll, is true above 1000 rows or in FULL
		// mode. For example, limit 500 in FIRST mode gives false and limit 5000 gives true.
		return new CursorRowSource(connection, query, true, limit > 1000 || mode == ExecutionMode.FULL);
	}

	@Override
	public RowSource openView(MongoServerConnection connection, boolean fetchAll) {
		return new CursorRowSource(connection, find(), true, fetchAll);
	}

	@Override
	public String getDisplayName() {
		return getConnectionLabel() + " > " + database + " > " + collection + " " + filter;
	}

	@Override
	public StyledString getStyledDisplayName() {
		return new StyledString(getConnectionLabel()).append(" > ").append(databaseSegment()).append(" > ")
				.append(collectionSegment()).append(" " + filter, StyledString.DECORATIONS_STYLER);
	}

	@Override
	public Map toMap() {
		Map map = super.toMap();
		map.put("collection", collection);
		map.put("filter", filter);
		return map;
	}

	/**
	 * Reads back the two keys that toMap adds; the caller supplies the connection id and database.
	 */
	public static QuerySource fromMap(Map map, UUID connectionId, String database) {
		return new QuerySource(connectionId, database, (String) map.get("collection"), (String) map.get("filter"));
	}

	@Override
	public String getCollection() {
		return collection;
	}

	@Override
	public String getConnectionLabel() {
		return getConnection() == null ? "Not Connected" : getConnection().getName();
	}

	@Override
	public String getDatabaseName() {
		return database;
	}

	@Override
	public String getCollectionName() {
		return collection;
	}

	@Override
	public String getServerInfo() {
		return serverInfo(getConnection());
	}

	@Override
	public String getUserInfo() {
		return userInfo(getConnection());
	}

	@Override
	public String getQuery() {
		return filter;
	}
}
