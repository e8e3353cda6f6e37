package t3.eldanex.gui.chatGPT.context;

import app.utils.connman.MongoServerConnection;

/**
 * Where generated code is to be opened: the connection and database, the collection it names, and
 * the code itself.
 */
record AppDatabase(MongoServerConnection connection, String database, TextValue collectionName, String queryCode) {

	/** The script an IntelliShell tab starts with: the generated code. */
	String initialScript() {
		// Returned unchanged, so the tab opens with exactly the generated code.
		return queryCode;
	}
}
