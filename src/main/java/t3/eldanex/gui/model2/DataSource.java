/*
 * Base for the sources an export plan reads from, holding the connection id, the database name and
 * the source type, while subclasses build row cursors and display names. Connection settings are
 * looked up by id through MongoConnectionManager the first time they are needed. toMap writes the
 * shared fields, and fromMap reads them back and hands off by type string to CollectionSource or
 * QuerySource.
 */
package t3.eldanex.gui.model2;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jface.viewers.StyledString;

import app.utils.Feature;
import app.utils.PermissionChecker;
import app.utils.connman.MongoServerConnection;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionSettings;
import t3.utils.export.ExportSource;
import t3.utils.transfer.task.source.RowSource;

public abstract class DataSource implements ExportSource {
	
	private DataSourceType type;

	
	protected UUID connectionId;
	
	protected String database;
	
	private ConnectionSettings connection;

	public DataSource(UUID connectionId, String database,  DataSourceType type) {
		super();
	
		this.connectionId = connectionId;
		this.type = type;
		this.database = database;	
	}


	public abstract RowSource openViewWithMode(MongoServerConnection connection, ExecutionMode mode, int limit);
	public abstract RowSource openView(MongoServerConnection connection, boolean fetchAll);

	public UUID getConnectionId() {
		return connectionId;
	}
	
	public abstract String getDisplayName();
	public abstract StyledString getStyledDisplayName();

	/**
	 * Only a found connection is cached; while the lookup returns null, it is repeated on every
	 * call.
	 */
	public ConnectionSettings getConnection() {
		if(connection == null) {
			connection = MongoConnectionManager.getInstance().findConnection(connectionId);
		}
		return connection;
	}
	
	public Map toMap() {
		Map map = new HashMap();
		map.put("type", type.toString());
		map.put("database", database);
		// The id is stored as a UUID object and fromMap casts it straight back, so the map must
		// keep the UUID type.
		map.put("connectionID", connectionId);
		return map;
	}

	public static DataSource fromMap(Map map) {

		String typeStr = (String) map.get("type");
		UUID connectionId = (UUID) map.get("connectionID");
		
		String database = (String) map.get("database");
		
		// Every type other than SINGLE_COLLECTION is read as QuerySource.
		if(typeStr.equals(DataSourceType.SINGLE_COLLECTION.toString())) {
			return CollectionSource.fromMap(map, connectionId, database);
	} else {
		return QuerySource.fromMap(map, connectionId, database);
	}
	}

	public String getDatabase() {
		return database;
	}


	public abstract String getCollection();


	@Override
	public String getLabel() {
		return getDisplayName();
	}
	/**
	 * A missing connection counts as writable. Otherwise, both the READ_ONLY_LOCK feature and the
	 * connection's lock flag must be set.
	 */
	@Override
	public boolean isReadOnly() {
		ConnectionSettings connection = getConnection();
		if(connection == null)
			return false;
		return 
		PermissionChecker.hasFeature(Feature.READ_ONLY_LOCK)
		&& connection.isReadOnlyLocked();
	
	}

}
