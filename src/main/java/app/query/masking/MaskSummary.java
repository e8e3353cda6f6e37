package app.query.masking;

/**
 * What one masking pass did to a page: the values and documents it hid and how it decided.
 */
public final class MaskSummary {

	/** Nothing hidden. */
	public static final MaskSummary EMPTY = new MaskSummary(0, 0, MaskResult.NONE);

	/** Same as {@link #EMPTY}. */
	public static final MaskSummary NONE = EMPTY;

	private final int hiddenValues;

	private final int hiddenDocuments;

	private final MaskResult result;

	/**
	 * Counts and result are stored as given; nothing here checks them.
	 */
	public MaskSummary(int hiddenValues, int hiddenDocuments, MaskResult result) {
		this.hiddenValues = hiddenValues;
		this.hiddenDocuments = hiddenDocuments;
		this.result = result;
	}

	public int getHiddenValues() {
		return hiddenValues;
	}

	public int getHiddenDocuments() {
		return hiddenDocuments;
	}

	public MaskResult getResult() {
		return result;
	}

	/** True when any value was hidden. */
	public boolean isChanged() {
		// Only values count, so a summary with hidden documents but no hidden values is not
		// changed.
		return hiddenValues > 0;
	}

	/** True when the page was hidden whole instead of by what a scan found. */
	public boolean isCut() {
		// Only ALL counts as cut; NONE and every other result do not.
		return result == MaskResult.ALL;
	}

	@Override
	public String toString() {
		return "MaskSummary[hiddenValues=" + hiddenValues + ", hiddenDocuments=" + hiddenDocuments + ", " + result + "]";
	}
}
