package t3.utils.connlist;

import t3.utils.connlist.folders.UsersNode;

/**
 * A user of a database, under the database's Users folder.
 */
public class ConnectionGroup2 extends RevealTarget {

	public ConnectionGroup2(String name, UsersNode parent) {
		super(name, parent);
	}

	public String getDatabaseName() {
		return ((UsersNode) getParentItem()).getDatabaseName();
	}
}
