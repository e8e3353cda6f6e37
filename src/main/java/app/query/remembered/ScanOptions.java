package app.query.remembered;

/**
 * Bounds of a remembered field tree: how deep it may go, how many nodes it may hold, and how many
 * named children a node keeps before they fold into one wildcard child.
 */
public final class ScanOptions {

	/**
	 * Up to 20 levels and 5000 nodes in all, with 200 named children per node before they fold
	 * into the wildcard.
	 */
	public static final ScanOptions DEFAULT = new ScanOptions(20, 5000, 200);

	private final int maxDepth;
	private final int maxSize;
	private final int maxChildren;

	/**
	 * The bounds are stored as given; nothing here checks that they are positive.
	 */
	public ScanOptions(int maxDepth, int maxSize, int maxChildren) {
		this.maxDepth = maxDepth;
		this.maxSize = maxSize;
		this.maxChildren = maxChildren;
	}

	public int getMaxDepth() {
		return maxDepth;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getMaxChildren() {
		return maxChildren;
	}

	@Override
	public String toString() {
		return "ScanOptions[depth=" + maxDepth + ", size=" + maxSize + ", children=" + maxChildren + "]";
	}
}
