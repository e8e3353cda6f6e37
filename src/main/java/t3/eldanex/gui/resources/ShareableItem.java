package t3.eldanex.gui.resources;

import java.util.List;
import java.util.function.Predicate;

import app.session.SessionManager;
import t3.eldanex.gui.saved.BookmarkStore;
import t3.eldanex.gui.saved.QueryContext;
import t3.share.ResourceMetadata;
import t3.share.resources.ConnectionRef;
import t3.share.resources.SharedResource;

/**
 * A saved query (or folder) of the user's own store as it can be listed in the resource tree and
 * shared: it becomes a resource owned by the signed-in user.
 */
public final class ShareableItem {

	private final QueryContext item;

	ShareableItem(QueryContext item) {
		this.item = item;
	}

	/** The stored items of one kind. */
	public static List<ShareableItem> ofKind(Predicate<QueryContext> kind) {
		// Returns one item for each stored entry that passes kind. The list is unmodifiable.
		return BookmarkStore.getAll().stream().filter(kind).map(ShareableItem::new).toList();
	}

	/** The items saved in the file of a git repository. */
	public static List<ShareableItem> inFile(java.nio.file.Path file) {
		return BookmarkStore.getAll(file).stream().map(ShareableItem::new).toList();
	}

	public QueryContext getItem() {
		return item;
	}

	public SharedResource toResource() {
		// Ids become strings, and an item at the top level gets a null parent id. The owner is
		// whoever is signed in when this runs.
		ResourceMetadata metadata = new ResourceMetadata(item.getId().toString(),
				item.getParentId() == null ? null : item.getParentId().toString(), item.getName(),
				SessionManager.getInstance().getState().userId(), item.isFolder());
		metadata.setModified(item.getModified());
		// Wraps the local item with no ObjectId, unlike resources listed from the share server.
		return new ConnectionRef(metadata, item, null);
	}
}
