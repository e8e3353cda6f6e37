package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

import app.utils.connman.Connection2;

/**
 * A collection a task reads or writes, with the labels that name its connection.
 */
public interface CollectionDescriptor {

	/** "database > collection". */
	String getFullName();

	StyledString toStyledString();

	String getDatabase();

	String getCollection();

	/** The label shown with the database: the connection's name, or null without one. */
	String getDatabaseLabel();

	/** The label shown with the collection: the connection's name, or null without one. */
	String getCollectionLabel();

	/** The connection's name, or null when the connection is not known. */
	default String databaseLabelOf(Connection2 connection) {
		return connection == null ? null : connection.getName();
	}

	/** Same as {@link #databaseLabelOf(Connection2)}. */
	default String collectionLabelOf(Connection2 connection) {
		return databaseLabelOf(connection);
	}
}
