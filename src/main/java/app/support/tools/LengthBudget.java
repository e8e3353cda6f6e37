package app.support.tools;

/**
 * How many characters a part of the support report may take.
 */
final class LengthBudget {

	private final int limit;

	/**
	 * @param limit the characters allowed; a negative limit counts as none.
	 */
	LengthBudget(int limit) {
		// A limit of -5 becomes 0.
		this.limit = Math.max(0, limit);
	}

	/**
	 * @return the characters allowed.
	 */
	int getLimit() {
		return limit;
	}
}
