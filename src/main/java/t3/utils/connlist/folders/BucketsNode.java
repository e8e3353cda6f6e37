/*
 * Database folder that lists GridFS buckets under the names the connection reports, keeping the
 * existing items for names that stay.
 */
package t3.utils.connlist.folders;

import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.GridFsBucketItem;

/**
 * The GridFS Buckets folder of a database.
 */
public class BucketsNode extends ContainerNode<GridFsBucketItem> {

	public BucketsNode(DatabaseNode database) {
		super("GridFS Buckets", database);
	}

	public boolean isLoaded() {
		// Loaded once the connection has loaded this database; false when there is no connection.
		return getConnection() != null && getConnection().isLoaded(getDatabaseName());
	}

	public void reload() {
		setNames(getConnection().getBuckets(getDatabaseName()), n -> new GridFsBucketItem(n, this));
	}
}
