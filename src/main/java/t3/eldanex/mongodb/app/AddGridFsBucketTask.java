/*
 * Completion step for adding a GridFS bucket: on success the bucket is added under the database
 * node in the status panel, and on failure the error is shown in a dialog.
 */
package t3.eldanex.mongodb.app;

import app.eldanex.gui.AppWindow;
import t3.utils.connlist.DatabaseNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.gui.connection.MessageDialogs;
import t3.utils.tasks.base.AbstractTask;

class AddGridFsBucketTask extends AbstractTask {
	AddGridFsBucketTask(MongoApp owner, DatabaseNode item, String bucketName, MongoServerConnection connection) {
		this.owner = owner;
		this.item = item;
		this.bucketName = bucketName;
		this.connection = connection;
	}

	@Override
	public void run() {
		if (!hasFailed()) {
			owner.appWindow.getStatusPanel().addBucket(item, bucketName);
		} else {
			MessageDialogs.showException(AppWindow.getShell(),
					"Add GridFS Bucket", getError());
		}
		// Runs after either branch, so the database is refreshed on success and on failure.
		owner.appWindow.getColours().refreshDatabase(connection, item.getName());
	}

	final MongoApp owner;
	final DatabaseNode item;
	final String bucketName;
	final MongoServerConnection connection;
}
