package t3.utils.gui.connection;

/**
 * The value of a connection string option: a value (possibly empty), or none at all ("name"
 * without "=").
 */
record QueryParam(String value, boolean hasValue) {

	/**
	 * A masked option is written as "name=XXX", since hasValue stays true.
	 */
	private static final String MASK = "XXX";

	static QueryParam of(String value) {
		return new QueryParam(value, true);
	}

	static QueryParam withoutValue() {
		// A null value with hasValue false stands for "name" with no "=".
		return new QueryParam(null, false);
	}

	/** The value hidden behind a placeholder. */
	static QueryParam masked() {
		return new QueryParam(MASK, true);
	}
}
