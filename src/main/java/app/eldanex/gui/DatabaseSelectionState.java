package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/**
 * What a selection of databases allows.
 */
record DatabaseSelectionState(boolean singleDatabase, boolean onlyDatabases, boolean singleConnection, boolean noneRemote,
		boolean noneFlagged, MongoServerConnection connection) {
}
