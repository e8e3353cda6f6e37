package app.eldanex.gui;

import java.util.UUID;

import t3.utils.swt.tabs.DTabFolder;

/** An import tab to open: the window, the tab folder and the target connection, database and collection. */
record ImportRequest(AppWindow getAppWindow, DTabFolder getInfo, UUID getConnectionId, String database,
		String collection) {
}
