package app.utils.docsview;

/**
 * Display modes for values, each with a description and a size limit.
 */
public enum ValueDisplayMode {
	/**
	 * Only COMPACT has a nonzero size limit.
	 */
	OFF("Off", 0), COMPACT("Compact", 500), FULL_VALUES("Full Values", 0);

	private final String description;
	private final int sizeLimit;

	private ValueDisplayMode(String description, int sizeLimit) {
		this.description = description;
		this.sizeLimit = sizeLimit;
	}

	public String getDescription() {
		return description;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	/**
	 * <code>true</code> if this value is <code>OFF</code>.
	 */
	public boolean isOff() {
		// valueOf(name()) returns this same constant, so this is equivalent to this == OFF.
		return ValueDisplayMode.valueOf(name()) == OFF;
	}

	/**
	 * <code>true</code> if this value is <code>COMPACT</code>.
	 */
	public boolean isCompact() {
		return ValueDisplayMode.valueOf(name()) == COMPACT;
	}

	/**
	 * <code>true</code> if this value is <code>FULL_VALUES</code>.
	 */
	public boolean isFullValues() {
		return ValueDisplayMode.valueOf(name()) == FULL_VALUES;
	}
}
