package app.utils.docsview;

/**
 * A selection in a text: start and exclusive end offset.
 */
public final class TextRange {

	private final int start;
	private final int end;

	public TextRange(int start, int end) {
		this.start = start;
		this.end = end;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	@Override
	public String toString() {
		// Prints start and exclusive end, e.g. 3..7 for offsets 3 to 6.
		return start + ".." + end;
	}
}
