package t3.sharing.folders;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

import t3.sharing.client.ShareClient;

/**
 * The user's team-shared folders, read from the share server and kept until they are marked
 * outdated; and the changes to them (create, rename, leave, delete).
 */
public enum SharedFoldersService {
	INSTANCE;

	/**
	 * Null means not read yet, or marked outdated.
	 */
	private volatile List<SharedFolder> folders;

	/** The shared folders; read from the server when none are kept or they are outdated. Empty when the server is not reached. */
	public List<SharedFolder> getSharedFolders() {
		// Read into a local once, so a concurrent setCacheOutdated cannot make this return null.
		List<SharedFolder> kept = folders;
		if (kept != null) {
			return kept;
		}
		List<SharedFolder> read = new ArrayList<>();
		Document answer = ShareClient.get("/folders");
		// A failed read keeps nothing, so the next call asks the server again. This call returns
		// an empty list.
		if (answer != null) {
			for (Document doc : answer.getList("folders", Document.class, List.of())) {
				read.add(SharedFolder.fromDocument(doc));
			}
			folders = List.copyOf(read);
		}
		return read;
	}

	/** The next {@link #getSharedFolders()} reads the folders from the server again. */
	public void setCacheOutdated() {
		folders = null;
	}

	/** Creates a shared folder; null when the server refused or was not reached. */
	public SharedFolder createFolder(String name) {
		Document answer = ShareClient.post("/folders", new Document("name", name));
		// Marked outdated even on failure, since the server may have applied the change.
		setCacheOutdated();
		return answer == null ? null : SharedFolder.fromDocument(answer);
	}

	/** Renames the folder; null when the server refused or was not reached. */
	public SharedFolder renameFolder(String folderId, String name) {
		Document answer = ShareClient.post("/folders/" + folderId + "/rename", new Document("name", name));
		setCacheOutdated();
		return answer == null ? null : SharedFolder.fromDocument(answer);
	}

	/** Leaves the folder; false when the server refused (the only administrator cannot leave). */
	public boolean leaveFolder(String folderId) {
		// A null body is sent as "{}".
		boolean left = ShareClient.post("/folders/" + folderId + "/leave", null) != null;
		setCacheOutdated();
		return left;
	}

	/** Deletes the folder for every member; false when the server refused (only administrators may). */
	public boolean deleteFolder(String folderId) {
		boolean deleted = ShareClient.delete("/folders/" + folderId) != null;
		setCacheOutdated();
		return deleted;
	}
}
