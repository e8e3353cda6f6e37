package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.ConnectionSettings;

/**
 * Where transferred documents come from, as shown to the user: a label, the connection, database
 * and collection, the query, and whether the source may be written to.
 */
public interface ExportSource {

	String getLabel();

	boolean isReadOnly();

	String getConnectionLabel();

	String getDatabaseName();

	String getCollectionName();

	/** The server(s) of the source's connection, as host:port. */
	String getServerInfo();

	/** The user the source's connection signs in as, or "" when none. */
	String getUserInfo();

	/** The query that selects the documents, or null for all of them. */
	String getQuery();

	default String serverInfo(ConnectionSettings settings) {
		// A connection without a display host gives "null", not "".
		return settings == null ? "" : String.valueOf(settings.getDisplayHost());
	}

	default String userInfo(ConnectionSettings settings) {
		return settings == null || settings.getUserName() == null ? "" : settings.getUserName();
	}

	/** The database part of a styled label. */
	default StyledString databaseSegment() {
		// A null database name shows as "null".
		return new StyledString(String.valueOf(getDatabaseName()));
	}

	/** The collection part of a styled label. */
	default StyledString collectionSegment() {
		return new StyledString(String.valueOf(getCollectionName()), StyledString.QUALIFIER_STYLER);
	}
}
