package t3.utils.document;

/**
 * Options of NameTreeBuilder: whether dotted names are split into nested objects, and how
 * numeric segments are turned into arrays.
 */
public class NameOptions {
	/**
	 * When false, dotted names are grouped only when the part after the first dot is numeric and
	 * numbering is enabled.
	 */
	private final boolean splitPaths;
	/**
	 * DO_NOT_DETECT turns numeric grouping off.
	 */
	private final NumberingMode numberingMode;

	public NameOptions(boolean splitPaths, NumberingMode numberingMode) {
		this.splitPaths = splitPaths;
		this.numberingMode = numberingMode;
	}

	public boolean isSplitPaths() {
		return splitPaths;
	}

	public NumberingMode getNumberingMode() {
		return numberingMode;
	}
}
