package app.eldanex.gui;

import app.utils.connman.Connection2;

/**
 * The connection a server status or server info tab shows, and whether it was opened for that tab
 * alone (a dedicated server), in which case the tab closes it when it goes away.
 */
record StatusTarget(Connection2 connection, boolean ownsConnection) {

	Connection2 getConnection() {
		return connection;
	}
}
