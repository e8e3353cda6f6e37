package app.eldanex.gui;

import java.util.UUID;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.DTabFolder;

/** A JSON import tab to open: the window, the target connection, database and collection, and the tab folder. */
record JsonImportTask(AppWindow getAppWindow, MongoServerConnection connection, String database, String collection,
		DTabFolder getInfo) {

	/** The target connection's id; null without a connection. */
	UUID getConnectionId() {
		// Null-safe, unlike calling connection().getId() directly.
		return connection == null ? null : connection.getId();
	}
}
