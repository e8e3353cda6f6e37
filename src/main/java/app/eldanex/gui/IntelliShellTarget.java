package app.eldanex.gui;

import t3.eldanex.gui.templates.QueryTemplates;
import t3.utils.connman.model.ServerEntry;

/**
 * Where an IntelliShell opened on a tree item works: the replica set member (null for the whole
 * connection), the database, the item's name (a collection, view, user or role; empty for none)
 * and the first command for it (null for none).
 */
record IntelliShellTarget(ServerEntry member, String databaseName, QueryTemplates template, String name) {

	ServerEntry getTarget() {
		return member;
	}

	String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Returns name, which may also be a view, user or role, or empty.
	 */
	String getCollectionName() {
		return name;
	}

	/**
	 * Returns the template, the first command to run; null means none.
	 */
	QueryTemplates getDisplayKey() {
		return template;
	}
}
