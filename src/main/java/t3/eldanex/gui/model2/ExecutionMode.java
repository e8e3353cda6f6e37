package t3.eldanex.gui.model2;

/**
 * Which documents a scan reads: the first N in natural order (QUICK), the first or last N by _id,
 * a random sample of N ($sample), or all of them (FULL).
 */
public enum ExecutionMode {
	/**
	 * N is the limit given with the mode; a query source applies its filter before any mode.
	 */
	QUICK("First N documents (natural order)"),
	FIRST("First N documents by _id"),
	LAST("Last N documents by _id"),
	RANDOM("Random sample of N documents"),
	FULL("All documents");

	private final String description;

	ExecutionMode(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
