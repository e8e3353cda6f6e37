package t3.utils.connlist.folders;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;

/**
 * The Collections folder of a database: its plain collections.
 */
public class TablesNode extends ContainerNode<CollectionNode> {

	public TablesNode(DatabaseNode database) {
		super("Collections", database);
	}

	/** Whether the connection has the database's collections cached. */
	public boolean isLoaded() {
		// A missing connection counts as not loaded.
		return getConnection() != null && getConnection().isLoaded(getDatabaseName());
	}

	/** Rebuilds the items from the connection's cache. */
	public void reload() {
		// Items of names that stay are kept, so their selection and expansion survive a reload.
		setNames(getConnection().getCollectionNames(getDatabaseName()), n -> new CollectionNode(n, this));
	}
}
