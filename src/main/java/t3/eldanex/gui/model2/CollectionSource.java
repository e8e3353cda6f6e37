/*
 * Reads a single MongoDB collection on a stored connection. openViewWithMode and openView build a
 * find or aggregate query over the database and collection, then wrap it in a CursorRowSource on
 * the live connection they are given. Display names, labels and server and user info all come from
 * the connection settings that DataSource looks up by id, and toMap and fromMap add the collection
 * name to the shared serialized fields.
 */
package t3.eldanex.gui.model2;

import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.eclipse.jface.viewers.StyledString;

import t3.common.config.flags.Flags;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.ConnectionSettings;
import t3.utils.conversion.ConversionException;
import t3.utils.query.builder.AggregateQuery;
import t3.utils.query.builder.FindQuery;
import t3.utils.query.builder.SearchQuery;
import t3.utils.transfer.task.source.CursorRowSource;
import t3.utils.transfer.task.source.RowSource;

public class CollectionSource extends DataSource  {
	
	/**
	 * Collection name inside the database, set once at construction and saved by toMap under
	 * "collection".
	 */
	private String collection;
	
	public CollectionSource(UUID connectionID, String database, String collection) {
		super(connectionID, database, DataSourceType.SINGLE_COLLECTION);
		this.collection = collection;
	}

	@Override
	public UUID getConnectionId() {
		return connectionId;
	}
	

	/**
	 * Picks the query by mode. FIRST and LAST sort by _id ascending or descending, QUICK takes the
	 * first limit documents with no sort, and RANDOM uses a $sample stage of size limit. Any other
	 * mode, FULL included, reads the whole collection.
	 */
	@Override
	public RowSource openViewWithMode(MongoServerConnection connection, ExecutionMode mode, int limit) {
		SearchQuery searchQuery = null;
		switch(mode) {
		case FIRST:
		case LAST:
			// If sort-by-_id fails to build, FIRST and LAST fall back to an unsorted, unlimited find.
			try {
				searchQuery = FindQuery.create(database, collection).sort(mode == ExecutionMode.FIRST ? "{ _id: 1 }" : "{ _id: -1 }").limit(limit);
			} catch (ConversionException e) {
				searchQuery = FindQuery.create(database, collection);
			}
			break;
		case QUICK:
			searchQuery = FindQuery.create(database, collection).limit(limit);
			break;
		case RANDOM:
			AggregateQuery aggQuery = AggregateQuery.create(database, collection);
			Document sample = new Document();
			sample.append("size",limit);
			aggQuery.addStage("$sample", sample);
			searchQuery = aggQuery;
			break;
		default:
			searchQuery = FindQuery.create(database, collection);
		}
		
		
		// The last argument takes the same position that openView fills with fetchAll. It is true
		// for FULL or when limit exceeds 1000, so QUICK with limit 500 passes false and with limit
		// 5000 passes true.
		return new CursorRowSource(connection, searchQuery, true, limit > 1000 || mode == ExecutionMode.FULL);
	}
	
	@Override
	public RowSource openView(MongoServerConnection connection, boolean fetchAll) {
		FindQuery findQuery = FindQuery.create(database, collection);

		if(Flags.isRowLimitEnabled()) {
			// cap the scan at 1000 documents
			findQuery.limit(1000);
		}
		
		return new CursorRowSource(connection, findQuery, true, fetchAll);
	}
	
	private String getConnectionName() {
		
		ConnectionSettings connection = getConnection();
		
		// A connection that can no longer be found gives placeholder text rather than throwing, so
		// display names can still be built.
		return connection != null ? connection.getName() : "Connection no longer exists";

	}

	@Override
	public String getDisplayName(){
		return getConnectionName() + " > "+ database + " > " + collection;
	}

	@Override
	public StyledString getStyledDisplayName(){
		StyledString s = new StyledString();
		s.append(getConnectionName());
		s.append(" > ");
		s.append(databaseSegment());
		s.append(" > ");
		s.append(collectionSegment());
		
		return s;
	}


	@Override
	public Map toMap() {
		Map map = super.toMap();
		map.put("collection", collection);
		return map;
	}

	public static CollectionSource fromMap(Map map, UUID connectionId, String database) {
		String collection = (String) map.get("collection");
		
		return new CollectionSource(connectionId, database, collection);
	}

	@Override
	public String getCollection() {
		return collection;
	}
	/**
	 * Unlike getConnectionName, this reports a missing connection as "Not Connected".
	 */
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
	/**
	 * A collection source has no query text, so callers must handle null here.
	 */
	@Override
	public String getQuery() {
		return null;
	}


}
