package t3.eldanex.gui.queries;

import app.share.QuickShareRecipient;
import t3.git.LocalGitRepo;
import t3.share.ResourceMetadata;
import t3.share.resources.ConnectionRef;
import t3.share.resources.SharedResource;
import t3.sharing.folders.SharedFolder;

/**
 * The saved queries of one place: the user's own (kept locally), those of a shared folder or
 * those of a git repository (kept in its folder).
 */
public final class QueryLibrary {

	/**
	 * The shared library of the user's own queries: both its folder and its repository stay null,
	 * so getResource gives the local folder.
	 */
	private static final QueryLibrary DEFAULT = new QueryLibrary(null);

	private final SharedFolder folder;
	private LocalGitRepo repository;

	private QueryLibrary(SharedFolder folder) {
		this.folder = folder;
	}

	public static QueryLibrary getDefault() {
		return DEFAULT;
	}

	public static QueryLibrary forFolder(SharedFolder folder) {
		return new QueryLibrary(folder);
	}

	public static QueryLibrary forRepository(LocalGitRepo repository) {
		QueryLibrary library = new QueryLibrary(null);
		library.repository = repository;
		return library;
	}

	/**
	 * The resource that stands for the top of the library, the parent of new queries: a folder
	 * without id for the local queries (with the file of a repository's queries as its content),
	 * the shared folder (by its id on the share server) for shared ones.
	 */
	public SharedResource getResource() {
		// The repository is tested first because forRepository leaves the folder null, and the
		// next test would otherwise take its queries for the local ones.
		if (repository != null) {
			return new ConnectionRef(new ResourceMetadata(null, null, repository.getName(), null, true), repository.getQueriesFile(), null);
		}
		if (folder == null) {
			return new ConnectionRef(new ResourceMetadata(null, null, "My queries", null, true), null, null);
		}
		// The folder's id is given twice: as hex text for the resource's id, and as it is for the
		// last argument.
		return new SharedResource(new ResourceMetadata(folder.getId().toHexString(), null, folder.getName(), null, true),
				QuickShareRecipient.BOOKMARK, null, folder.getId());
	}
}
