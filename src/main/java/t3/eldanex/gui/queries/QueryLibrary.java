package t3.eldanex.gui.queries;

import app.share.QuickShareRecipient;
import t3.share.ResourceMetadata;
import t3.share.resources.ConnectionRef;
import t3.share.resources.SharedResource;
import t3.sharing.folders.SharedFolder;

/**
 * The saved queries of one place: the user's own (kept locally) or those of a shared folder.
 */
public final class QueryLibrary {

	private static final QueryLibrary DEFAULT = new QueryLibrary(null);

	private final SharedFolder folder;

	private QueryLibrary(SharedFolder folder) {
		this.folder = folder;
	}

	public static QueryLibrary getDefault() {
		return DEFAULT;
	}

	public static QueryLibrary forFolder(SharedFolder folder) {
		return new QueryLibrary(folder);
	}

	/**
	 * The resource that stands for the top of the library, the parent of new queries: a folder
	 * without id for the local queries, the shared folder (by its id on the share server) for shared ones.
	 */
	public SharedResource getResource() {
		if (folder == null) {
			return new ConnectionRef(new ResourceMetadata(null, null, "My queries", null, true), null, null);
		}
		return new SharedResource(new ResourceMetadata(folder.getId().toHexString(), null, folder.getName(), null, true),
				QuickShareRecipient.BOOKMARK, null, folder.getId());
	}
}
