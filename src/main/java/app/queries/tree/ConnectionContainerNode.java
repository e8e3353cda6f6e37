package app.queries.tree;

import t3.sharing.folders.SharedFolder;

/**
 * A root of the resource tree whose resources are kept on the share server: its shared folder
 * tells which resources are in it.
 */
public interface ConnectionContainerNode {

	/**
	 * Returns the shared folder behind this root, not a database connection.
	 */
	SharedFolder getConnection();
}
