/*
 * Drops each listed database on its own connection, removes its history entries by name, and then
 * records it in the shared dropped list.
 */
package t3.eldanex.mongodb.app;

import java.util.List;

import t3.utils.connlist.DatabaseNode;
import app.utils.connman.MongoServerConnection;
import t3.utils.tasks.base.AbstractCommand;

class DropDatabasesTask extends AbstractCommand {
	DropDatabasesTask(MongoApp owner, List databases, List dropped) {
		this.owner = owner;
		this.databases = databases;
		this.dropped = dropped;
	}

	@Override
	public void execute() {
		for (DatabaseNode database : (List<DatabaseNode>) databases) {
			MongoServerConnection connection = database.getConnection();
			// A database without a connection stops the loop with IllegalStateException, and the
			// databases already dropped stay in the dropped list.
			if (connection == null) {
				throw new IllegalStateException("No connection available for database '" + database.getName() + "'");
			}
			connection.getDatabase(database.getName()).drop();
			t3.history.store.local.db.HistoryStore.removeDatabase(database.getName());
			// A database is added only after its drop and history removal have finished without an
			// exception.
			dropped.add(database);
		}
	}

	final MongoApp owner;
	final List databases;
	final List dropped;

}
