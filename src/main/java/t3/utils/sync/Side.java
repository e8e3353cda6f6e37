package t3.utils.sync;

/**
 * One of the two sides of a document comparison.
 */
public enum Side {
	SOURCE,
	TARGET;

	/**
	 * SOURCE gives TARGET and TARGET gives SOURCE, so applying it twice returns the same side.
	 */
	public Side getOppositeLocation() {
		return this == SOURCE ? TARGET : SOURCE;
	}
}
