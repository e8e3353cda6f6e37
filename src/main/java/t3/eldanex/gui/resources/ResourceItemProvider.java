package t3.eldanex.gui.resources;

import java.util.List;

import t3.eldanex.gui.saved.QueryContext;

/** The user's folders of saved queries, for the resource tree. */
public final class ResourceItemProvider {

	private static final ResourceItemProvider INSTANCE = new ResourceItemProvider();

	private ResourceItemProvider() {
	}

	public static ResourceItemProvider getInstance() {
		return INSTANCE;
	}

	public List<ShareableItem> getShareableItems() {
		// Only folder items are kept.
		return ShareableItem.ofKind(QueryContext::isFolder);
	}
}
