/*
 * Shows a database's views from the connection's cache, loaded once that database is cached;
 * reload makes one ViewNode per cached view name.
 */
package t3.utils.connlist.folders;

import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ViewNode;

/**
 * The Views folder of a database.
 */
public class ViewsNode extends ContainerNode<ViewNode> {

	public ViewsNode(DatabaseNode database) {
		super("Views", database);
	}

	public boolean isLoaded() {
		return getConnection() != null && getConnection().isLoaded(getDatabaseName());
	}

	public void reload() {
		setNames(getConnection().getViews(getDatabaseName()), n -> new ViewNode(n, this));
	}
}
