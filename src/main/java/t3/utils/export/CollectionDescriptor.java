package t3.utils.export;

import org.eclipse.jface.viewers.StyledString;

import app.eldanex.gui.AppWindow;
import app.utils.connman.MongoServerConnection;

/**
 * A collection a task reads or writes, with the aliases the user gave its database and collection.
 */
public interface CollectionDescriptor {

	/** "database > collection". */
	String getFullName();

	StyledString toStyledString();

	String getDatabase();

	String getCollection();

	/** The label shown with the database: the alias the user gave it, or null without one. */
	String getDatabaseLabel();

	/** The label shown with the collection: the alias the user gave it, or null without one. */
	String getCollectionLabel();

	/** The alias of the database on the connection (item-aliases.properties), or null for none. */
	default String databaseLabelOf(MongoServerConnection connection) {
		// A null collection name asks for the database's own alias.
		return aliasOf(connection, null);
	}

	/** The alias of the collection on the connection, or null for none. */
	default String collectionLabelOf(MongoServerConnection connection) {
		return aliasOf(connection, getCollection());
	}

	private String aliasOf(MongoServerConnection connection, String name) {
		AppWindow window = AppWindow.getInstance();
		// There is no alias when there is no connection, no window, or the window has no fonts.
		return connection == null || window == null || window.getFonts() == null ? null
				: window.getFonts().findAlias(connection.getSettings().getId(), getDatabase(), name);
	}
}
