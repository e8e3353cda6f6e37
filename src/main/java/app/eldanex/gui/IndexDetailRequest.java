package app.eldanex.gui;

import app.utils.connman.Connection2;

/** What an index properties tab is opened for: its title and the index of a collection. */
record IndexDetailRequest(AppWindow getAppWindow, String title, Connection2 getConnectionId, String getDatabaseName,
		String getCollectionName, String getIndexName) {
}
