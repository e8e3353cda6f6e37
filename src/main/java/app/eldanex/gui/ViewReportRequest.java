package app.eldanex.gui;

import app.utils.connman.Connection2;
import app.utils.connman.ServerCommandFactory;
import t3.utils.swt.tabs.ConnectionManager;

/**
 * What a view tab is opened on: the window, the tab area it goes into, the database, the view's
 * definition and the connection.
 */
record ViewReportRequest(AppWindow appWindow, ConnectionManager manager, String database,
		ServerCommandFactory viewInfo, Connection2 connection) {

	AppWindow getAppWindow() {
		return appWindow;
	}

	ConnectionManager getManager() {
		return manager;
	}

	ServerCommandFactory getViewInfo() {
		return viewInfo;
	}

	Connection2 getConnection() {
		return connection;
	}
}
