package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.DTabFolder;

/**
 * A SQL import tab to open: the window, the target connection, database and collection, and the
 * tab folder. The SQL connection to import from is chosen in the tab.
 */
record SqlImportTask(AppWindow getAppWindow, MongoServerConnection connection, String getTargetDatabase, String getTargetTable,
		DTabFolder getInfo) {

	/** No SQL connection is chosen before the tab opens. */
	Object getSqlSource() {
		// Always null; the user picks the SQL connection inside the tab.
		return null;
	}
}
