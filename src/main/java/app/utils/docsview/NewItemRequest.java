package app.utils.docsview;

/**
 * On which sides the bottom bar of a documents view keeps a margin.
 */
public record NewItemRequest(boolean left, boolean right, boolean top, boolean bottom) {

	/** Margins left and right only. */
	public static NewItemRequest defaults() {
		// The arguments go left, right, top, bottom, as the record's components do.
		return new NewItemRequest(true, true, false, false);
	}

	public boolean getLeft() {
		return left;
	}

	public boolean getRight() {
		return right;
	}

	public boolean getTop() {
		return top;
	}

	public boolean getBottom() {
		return bottom;
	}
}
