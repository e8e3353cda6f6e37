package t3.utils.connman.lookup;

import java.nio.file.Path;
import java.util.function.Function;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

import app.utils.connman.ConnectionDescriptor;
import app.utils.connman.ConnectionStore;
import t3.git.LocalGitRepo;
import t3.sharing.folders.SharedFolder;

/**
 * Finds the saved connections of a connection store that belong to a place of the resource tree.
 * The connections of a shared folder or a git repository are kept in a top-level store folder
 * named after it (marked as a shared folder); the user's own are the rest. Those of a git repository
 * are read from and saved to a file in the repository's folder.
 */
public class ConnectionLookup {

	private final ConnectionStore store;

	public ConnectionLookup(ConnectionStore store) {
		this.store = store;
	}

	/** The store folder kept for the shared folder or repository of that name; null for none. */
	public ConnectionDescriptor getFolder(String name) {
		// Only top-level nodes marked as shared folders count, so a user folder with the same name
		// is not matched. The first match wins.
		return store.getTopLevelNodes().stream()
				.filter(node -> node.isSharedFolder() && node.getName().equals(name))
				.findFirst().orElse(null);
	}

	/** A new connection (not saved) in the store folder of the shared folder, to create or manage from. */
	public ConnectionDescriptor findByFolder(SharedFolder folder) {
		// This adds the store folder when it is missing, so the call can change the store.
		return newConnectionIn(folderFor(folder.getName()));
	}

	/** A new connection (not saved) in the store folder of the git repository, to create or manage from. */
	public ConnectionDescriptor findByGitItem(LocalGitRepo repository) {
		return newConnectionIn(getGitFolder(repository));
	}

	/** The store folder kept for the git repository, made when there is none yet; its entries are kept in the repository's folder. */
	public ConnectionDescriptor getGitFolder(LocalGitRepo repository) {
		ConnectionDescriptor folder = folderFor(repository.getName());
		// This runs on every call, for an existing folder as well as a new one.
		store.keepIn(folder, Path.of(repository.getPath()));
		return folder;
	}

	/** The store folder kept for the shared folder or repository of that name, made when there is none yet. */
	private ConnectionDescriptor folderFor(String name) {
		ConnectionDescriptor folder = getFolder(name);
		if (folder == null) {
			// A null parent makes the folder top-level, which is the only level getFolder
			// searches.
			folder = ConnectionDescriptor.folder(name, null);
			// Without this mark, getFolder would not find the folder again and each call would add
			// another one.
			folder.setSharedFolder(true);
			store.add(folder);
		}
		return folder;
	}

	/** A new connection (not saved) among the user's own, to create or manage from. */
	public ConnectionDescriptor findDefault() {
		return newConnectionIn(null);
	}

	private ConnectionDescriptor newConnectionIn(ConnectionDescriptor folder) {
		// A null folder id is passed for the user's own connections.
		return store.createConnection(folder == null ? null : folder.getId());
	}

	/** Asks the user for the new name of a connection or folder; null when he cancels. */
	public Function<ConnectionDescriptor, String> getNameSupplier() {
		return node -> {
			InputDialog dialog = new InputDialog(Display.getDefault().getActiveShell(), "Rename",
					"Type the new name of \"" + node.getName() + "\"", node.getName(),
					text -> text == null || text.isBlank() ? "The name must not be empty." : null);
			// The name is trimmed, so " prod " comes back as "prod".
			return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
		};
	}
}
