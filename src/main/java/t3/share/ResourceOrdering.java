package t3.share;

import java.util.Comparator;

import t3.share.resources.SharedResource;

/** The order of resources in the tree: folders first, then by name, ignoring case. */
public enum ResourceOrdering {
	INSTANCE;

	/**
	 * isFolder is negated because false sorts before true, so folders lead. A null name sorts as
	 * an empty string, ahead of all others.
	 */
	private final Comparator<SharedResource> comparator = Comparator
			.comparing((SharedResource r) -> !r.getMetadata().isFolder())
			.thenComparing(r -> r.getName() == null ? "" : r.getName(), String.CASE_INSENSITIVE_ORDER);

	public Comparator<SharedResource> getComparator() {
		return comparator;
	}
}
