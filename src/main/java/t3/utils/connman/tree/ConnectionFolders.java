package t3.utils.connman.tree;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.SqlConnectionManager;
import app.utils.connman.MongoConnectionManager;
import app.utils.connman.ConnectionStore;

/**
 * Folders of the connection lists that the program keeps for itself.
 */
public final class ConnectionFolders {

	/** The folder connections imported from the desktop edition are put in, in both lists. */
	public static final UUID IMPORT_FOLDER_ID = UUID.nameUUIDFromBytes("imported-connections".getBytes(StandardCharsets.UTF_8));
	/**
	 * The id is name-based, so it is the same on every run and in both lists, and a renamed folder
	 * is still found by it.
	 */
	static final String IMPORT_FOLDER_NAME = "Imported";

	private ConnectionFolders() {
	}

	/**
	 * The id of the folder for imported connections; the folder is added to the MongoDB and the
	 * SQL connection list where it is missing.
	 */
	public static UUID getImportFolderId() {
		// Each call checks both lists and adds the folder only where it is missing.
		ensureFolder(MongoConnectionManager.getInstance().getConnectionStore());
		ensureFolder(SqlConnectionManager.getInstance());
		return IMPORT_FOLDER_ID;
	}

	private static void ensureFolder(ConnectionStore store) {
		if (store.findNode(IMPORT_FOLDER_ID) == null) {
			// A null parent makes the folder top-level.
			ConnectionDescriptor folder = ConnectionDescriptor.folder(IMPORT_FOLDER_NAME, null);
			folder.setId(IMPORT_FOLDER_ID);
			store.add(folder);
		}
	}
}
