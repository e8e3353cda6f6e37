package t3.eldanex.mongodb.app;

import app.eldanex.gui.AppWindow;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;

/**
 * The services of a running program around its main window: it builds the window's model
 * ({@link MongoApp}), starts it and takes it down again at shutdown.
 */
class ServiceHub {

	private final MongoApp mongoApp;

	ServiceHub(AppWindow window) {
		mongoApp = new MongoApp(window);
		// The window holds the model from construction on, before start() runs it.
		window.setMongoApp(mongoApp);
	}

	void start() {
		mongoApp.start();
	}

	/** The saved SQL connections and those opened from them. */
	SqlConnectionManager getConnectionManager() {
		return SqlConnectionManager.getInstance();
	}

	/** Closes the open connections of both kinds. */
	void dispose() {
		// The Mongo model shuts down first, then open SQL connections close and the Mongo
		// connection list is saved.
		mongoApp.shutdown();
		SqlConnectionManager.getInstance().disconnectAll();
		MongoConnectionManager.getInstance().save();
	}
}
