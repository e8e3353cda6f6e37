package t3.share;

import t3.share.resources.SharedResource;

/** Resources from the items that stand for them in the tree. */
public final class Resources {

	private Resources() {
	}

	/** The resource an item (a resource, or a tree node holding one) stands for; null for others. */
	public static SharedResource toResource(Object item) {
		if (item instanceof SharedResource resource) {
			return resource;
		}
		// A tree node gives the resource it holds; anything else, null included, gives null.
		if (item instanceof app.queries.tree.ResourceNode node) {
			return node.getResource();
		}
		return null;
	}
}
