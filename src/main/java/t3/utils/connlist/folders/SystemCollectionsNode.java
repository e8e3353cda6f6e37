/*
 * Shows a database's system collections from the connection's cache. The folder counts as loaded
 * once the connection has that database cached, and reload makes one CollectionNode per cached
 * name.
 */
package t3.utils.connlist.folders;

import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;

/**
 * The System folder of a database: its system.* collections.
 */
public class SystemCollectionsNode extends ContainerNode<CollectionNode> {

	public SystemCollectionsNode(DatabaseNode database) {
		super("System", database);
	}

	public boolean isLoaded() {
		return getConnection() != null && getConnection().isLoaded(getDatabaseName());
	}

	public void reload() {
		setNames(getConnection().getSystemCollections(getDatabaseName()), n -> new CollectionNode(n, this));
	}
}
