package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import app.utils.connman.ServerCommandFactory;
import t3.utils.swt.tabs.TabFolderManager;

/**
 * What a view tab is opened on: the window, the tab area it goes into, the database, the view's
 * definition and the connection.
 */
record ViewReportRequest(AppWindow appWindow, TabFolderManager manager, String database,
		ServerCommandFactory viewInfo, MongoServerConnection connection) {

	/**
	 * Getters beside the record accessors; database has none here and is read through database().
	 */
	AppWindow getAppWindow() {
		return appWindow;
	}

	TabFolderManager getManager() {
		return manager;
	}

	ServerCommandFactory getViewInfo() {
		return viewInfo;
	}

	MongoServerConnection getConnection() {
		return connection;
	}
}
