/*
 * Completion step for renaming a view: on success the view's info name, its getFonts() entry, its
 * node name and its status-panel entry all take newName; on failure the error is shown.
 */
package t3.eldanex.mongodb.app;

import app.eldanex.gui.AppWindow;
import t3.utils.connlist.DatabaseNode;
import t3.utils.connlist.ViewNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.tasks.base.AbstractTask;

/**
 * Unlike the tasks that hold a MongoApp, it holds the AppWindow directly and does not refresh the
 * database afterwards.
 */
class RenameTask extends AbstractTask {
	RenameTask(ViewNode database, String newName, AppWindow window, MongoServerConnection connection,
			DatabaseNode item) {
		this.database = database;
		this.newName = newName;
		this.window = window;
		this.connection = connection;
		this.item = item;
	}

	@Override
	public void run() {
		if (!hasFailed()) {
			database.getInfo().name = newName;
			window.getFonts().updateCollection(connection, item, database, newName);
			database.updateName(newName);
			window.getStatusPanel().renameCollection(database, newName);
		} else {
			window.showCollectionError(getError());
		}
	}

	final ViewNode database;
	final String newName;
	final AppWindow window;
	final MongoServerConnection connection;
	final DatabaseNode item;
}
