package app.utils.docsview;

/**
 * A range of text positions: start and exclusive end.
 */
public record IndexRange(int start, int end) {

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * The end is exclusive, so start 3 and end 7 give a length of 4.
	 */
	public int length() {
		return end - start;
	}
}
