package app.eldanex.gui;

import java.util.List;

import app.utils.connman.MongoServerConnection;
import t3.utils.connlist.CollectionNode;
import t3.utils.connlist.DatabaseNode;

/**
 * The target of a collection copy: the database and its connection, the names it already holds,
 * and whether the copy is a paste into the same database (which then duplicates rather than
 * copying into the collection itself).
 */
record CopyContext(DatabaseNode targetDatabase, MongoServerConnection targetConnection, List existingNames, boolean selfCopy) {

	DatabaseNode getTargetDatabase() {
		return targetDatabase;
	}

	MongoServerConnection getTargetConnection() {
		return targetConnection;
	}

	List getExistingNames() {
		return existingNames;
	}

	boolean isSelfCopy() {
		return selfCopy;
	}

	/** A source whose name is taken on the target needs the user's choice of how to copy it. */
	boolean requiresExport(CollectionNode source) {
		// A null name list means no clash, so no choice is asked for; names are compared with
		// equals, so the check is case-sensitive.
		return existingNames != null && existingNames.contains(source.getName());
	}
}
