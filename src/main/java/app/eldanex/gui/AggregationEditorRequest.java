package app.eldanex.gui;

import app.utils.connman.MongoServerConnection;
import t3.utils.swt.tabs.DTabFolder;

/**
 * What an aggregation editor tab is opened on: the window, the tab folder, the database and
 * collection of the connection, and whether it was asked for outright (forced) rather than from
 * the tree's selection.
 */
record AggregationEditorRequest(AppWindow getAppWindow, DTabFolder getInfo, String database, String collection,
		MongoServerConnection getConnection, boolean forced) {

	/**
	 * Returns the same folder as the getInfo component, under another name.
	 */
	DTabFolder getTabInfo() {
		return getInfo;
	}

	/**
	 * Returns the same connection as the getConnection component, under another name.
	 */
	MongoServerConnection getConnectionId() {
		return getConnection;
	}

	/** Handed to the editor as its start value; only a pipeline text is taken from it. */
	Object getExtra() {
		return forced;
	}
}
