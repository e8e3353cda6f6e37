package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;

/** What an index properties tab is opened for: its title and the index of a collection. */
record IndexDetailRequest(AppWindow getAppWindow, String title, MongoServerConnection getConnectionId, String getDatabaseName,
		String getCollectionName, String getIndexName) {
}
