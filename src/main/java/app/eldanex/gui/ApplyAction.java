package app.eldanex.gui;

import app.utils.connman.Connection2;

/**
 * What a selection of databases allows.
 */
record ApplyAction(boolean singleDatabase, boolean onlyDatabases, boolean singleConnection, boolean noneRemote,
		boolean noneFlagged, Connection2 connection) {
}
